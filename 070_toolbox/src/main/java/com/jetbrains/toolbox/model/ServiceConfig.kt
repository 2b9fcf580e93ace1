/*
 * Pairs a Boolean flag that defaults to false with a String label that defaults to empty. The
 * companion's writeSelf emits them as elements 0 and 1, in that order.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
data class ServiceConfig(
    val enabled: Boolean = false,
    val label: String = "",
) {
    // Used by the serializer; properties missing from the seen mask keep their defaults.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
    constructor(seen1: Int, enabled: Boolean, label: String?, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) != 0) enabled else false,
        if ((seen1 and 2) != 0) label!! else "",
    )

    companion object {
        @JvmStatic
        fun writeSelf(self: ServiceConfig, output: Hd, serialDesc: GD) {
            // A property that still holds its default is skipped unless output.a returns true for
            // its index, so a config built with no arguments writes nothing unless both calls
            // return true.
            if (self.enabled != false || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.enabled)
            }
            if (self.label != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.label)
            }
        }
    }
}
