/*
 * Holds a boolean and a text label as a Message. writeSelf first calls Message.writeSelf, then
 * passes enabled at index 0 and label at index 1 to output.a.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.b.FL
import c.b.c.Gl

@FA
data class LabelledFlag(val enabled: Boolean, val label: String) : Message() {
    companion object {
        @JvmStatic
        fun writeSelf(self: LabelledFlag, output: Gl, serialDesc: FL) {
            Message.writeSelf(self, output, serialDesc)
            output.a(serialDesc, 0, self.enabled)
            output.a(serialDesc, 1, self.label)
        }
    }
}
