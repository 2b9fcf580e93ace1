/*
 * Maps any File to a ChannelKey built from the constructor's fixed values, so it can be passed
 * wherever a java.util.function.Function<File, ChannelKey> is expected. The companion also builds
 * a private interned string by XORing each character with a per-position key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelFactory<T, R>(private val portable: Boolean, private val folder: File, private val name: String, private val path: String) : Function<File, ChannelKey> {

    /**
     * The file argument plays no part: each call returns a new ChannelKey made from the same
     * portable, folder, name and path values, with the last argument fixed to false.
     */
    override fun apply(file: File): ChannelKey = ChannelKey(portable, folder, name, path, false)

    companion object {
        private val paramName = ""
            .run {
                let {
                    (it).let { ch ->
                        var arr = ch.toCharArray()
                        // Only a one-character input gets this extra XOR with 89 on its lone
                        // character before the main loop; longer inputs skip it.
                        if (arr.size < 2) {
                            arr[0] = (arr[0].code xor 89).toChar()
                        }
                        var idx = 0
                        while (idx < arr.size) {
                            // The key at each position is 10 XOR one of seven constants picked by
                            // idx % 7, so the pattern repeats every seven characters; for example,
                            // idx 8 gives 8 % 7 = 1, and the key is 10 xor 127 = 117.
                            val key = 10 xor when (idx % 7) {
                                0 -> 67
                                1 -> 127
                                2 -> 32
                                3 -> 32
                                4 -> 25
                                5 -> 28
                                else -> 89
                            }

                            val curChar = arr[idx].code xor key
                            arr[idx] = curChar.toChar()
                            idx++
                        }
                        // intern() returns the pooled instance, so equal results share one String
                        // object.
                        String(arr).intern()
                    }
                }
            }
    }
}
