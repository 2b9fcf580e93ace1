/*
 * Wraps one Boolean flag that defaults to true. The mask constructor restores that default when
 * bit 1 is unset, and writeSelf emits the flag as element 0.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
data class ToggleConfig(
    val enabled: Boolean = true,
) {
    // Used by the serializer; a property missing from the seen mask keeps its default.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
    constructor(seen1: Int, enabled: Boolean, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) != 0) enabled else true,
    )

    companion object {
        @JvmStatic
        fun writeSelf(self: ToggleConfig, output: Hd, serialDesc: GD) {
            // Writes enabled only when it is false, or when output.a returns true for index 0.
            if (self.enabled != true || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.enabled)
            }
        }
    }
}
