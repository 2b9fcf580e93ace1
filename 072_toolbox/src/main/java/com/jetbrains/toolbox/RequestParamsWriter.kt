/*
 * Acts as a one-argument function that writes two entries into a target `fR`. The captured request
 * goes under one key and the `enabled` flag under another. Both keys come from the companion's
 * `lookupKeys` table, which is built at class load from a single blob.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class RequestParamsWriter(private val request: fR,
                                                             private val enabled: Boolean) : Lambda<Unit>(1),
            (fR) -> Unit {
        override fun invoke(target: fR) = writeRequest(target)

        fun writeRequest(target: fR) {
            // The request must also be an `fN`. Otherwise the cast throws `ClassCastException`
            // before anything is written.
            target.a(lookupKeys[2], request as fN)
            // Written second, so a failed cast above leaves this flag unwritten.
            target.a(lookupKeys[0], enabled)
        }

        private companion object {
            /**
             * One blob decoded with key 59 fills the table in the order its parts appear.
             */
            private val lookupKeys: Array<String> = mutableListOf<String>().also {
                unpack("", '\u0015', 59, it)
            }.toTypedArray()

            // Splits a length-prefixed blob into its parts and decodes each one.
            private fun unpack(blob: String, firstLength: Char, key: Int, out: MutableList<String>) {
                // The starting length comes from `firstLength`. Each later length is the code of
                // the char just after the previous part.
                var length = firstLength.code
                var offset = -1
                while (true) {
                    offset++
                    out.add(decrypt(key, prepare(blob.substring(offset, offset + length))))
                    offset += length
                    if (offset >= blob.length) {
                        return
                    }
                    length = blob[offset].code
                }
            }

            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                // Parts of one char get an extra XOR with 0x2b first.
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x2b).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    // Masks cycle every 7 indexes. For example, with key 59 index 6 uses mask 43,
                    // and 59 xor 43 = 16.
                    val mask = when (index % 7) {
                        0 -> 122
                        1 -> 80
                        2 -> 103
                        3 -> 64
                        4 -> 88
                        5 -> 57
                        else -> 43
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
