/*
 * Holds no state; its private constructor is reached only through the marker constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class WrapperCompanion private constructor() {
	constructor(marker: DefaultConstructorMarker?) : this()
}
