/*
 * Supplies SettingsSerializer2 as the serializer for UpdateRequest; the only public way to create
 * it is the marker constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import kotlin.jvm.internal.DefaultConstructorMarker

class SettingsCompanion2 private constructor() {
	constructor(marker: DefaultConstructorMarker?) : this()

	fun serializer(): KSerializer<UpdateRequest> = SettingsSerializer2
}
