/*
 * Wraps an AppDescriptor in a ContainerWrapper and hands it to selfApi.runScoped with the second
 * entry of a companion-decoded string table, then emits the default event on selfApi.signalHub.
 * The table is decoded once at class initialization from length-prefixed segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor

private class SessionLoopAction constructor(
    private val selfApi: SelfApi
) {
    suspend fun invoke(descriptor: AppDescriptor) {
        selfApi.runScoped(strings[1], ContainerWrapper(descriptor))
        // Runs only after runScoped returns normally; if runScoped throws, no event is emitted.
        selfApi.signalHub.emitDefaultEvent()
    }
    companion object {
        // Length-prefixed segments, each XOR-decoded with a rotating key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            var length = '/'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(98, prepare(packed.substring(pos, pos + length)))
                pos += length
                // The loop ends once pos reaches the end of packed; a length character anywhere
                // before the end starts another segment.
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
            }
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = (c[0].code xor 0x13).toChar()
            }
            return c
        }

        private fun decode(key: Int, c: CharArray): String {
            var i = 0
            while (i < c.size) {
                c[i] = (c[i].code xor (key xor
                    when (i % 7) {
                        0 -> 0x7e
                        1 -> 0x09
                        2 -> 0x29
                        3 -> 0x28
                        4 -> 0x0d
                        5 -> 0x2c
                        else -> 0x13
                    })).toChar()
                i++
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(c).intern()
        }
    }
}
