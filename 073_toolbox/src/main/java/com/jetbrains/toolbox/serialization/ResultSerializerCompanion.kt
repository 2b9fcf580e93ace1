/*
 * Hands out ResultSerializer as BooleanSetting's serializer; the marker constructor only delegates
 * to the private one.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import kotlin.jvm.internal.DefaultConstructorMarker

class ResultSerializerCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): Ft<BooleanSetting> = ResultSerializer
}
