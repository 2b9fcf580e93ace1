/*
 * Wraps one NamedFlag as a Message. writeSelf calls Message.writeSelf first, then passes the flag
 * at index 0 with NamedFlag.serializer().
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.b.FL
import c.b.c.Gl

@FA
data class ProxyConfig(val proxy: NamedFlag) : Message() {
    companion object {
        @JvmStatic
        fun writeSelf(self: ProxyConfig, output: Gl, serialDesc: FL) {
            Message.writeSelf(self, output, serialDesc)
            output.a(serialDesc, 0, NamedFlag.serializer(), self.proxy)
        }
    }
}
