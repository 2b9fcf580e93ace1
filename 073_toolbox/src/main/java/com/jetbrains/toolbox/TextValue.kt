/*
 * Wraps a single String as a Message. writeSelf calls Message.writeSelf first, then passes the
 * text at index 0.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.b.FL
import c.b.c.Gl

@FA
data class TextValue(val text: String) : Message() {
    companion object {
        @JvmStatic
        fun writeSelf(self: TextValue, output: Gl, serialDesc: FL) {
            Message.writeSelf(self, output, serialDesc)
            output.a(serialDesc, 0, self.text)
        }
    }
}
