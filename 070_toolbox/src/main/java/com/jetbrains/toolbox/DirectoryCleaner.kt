/*
 * Recursively deletes a channel's install directory, but only when that path exists, is a
 * directory and lists at least one entry. The companion builds a private interned string with a
 * per-position XOR key.
 */
package com.jetbrains.toolbox

/**
 * The constructor is private, so code outside this class cannot create instances.
 */
class DirectoryCleaner private constructor() {

    fun deleteDirectoryIfNotEmpty(channel: ChannelKey) {
        // File.list() returns null when the listing fails, and the "== true" test treats that case
        // like an empty directory, so nothing is deleted. Missing paths and plain files are also
        // left untouched.
        channel.installDir.takeIf { dir ->
            dir.exists() && dir.isDirectory && dir.list()?.isNotEmpty() == true
        }?.let { FileOperations.deleteRecursively(it) }
    }

    companion object {
        private val paramName = ""
            .run {
                let {
                    (it).let { ch ->
                        var arr = ch.toCharArray()
                        if (arr.size < 2) {
                            arr[0] = (arr[0].code xor 11).toChar()
                        }
                        var idx = 0
                        while (idx < arr.size) {
                            // The key for position idx is 20 XOR a constant picked by idx % 7; for
                            // example, idx 0 gives 20 xor 44 = 56.
                            val key = 20 xor when (idx % 7) {
                                0 -> 44
                                1 -> 31
                                2 -> 94
                                3 -> 33
                                4 -> 77
                                5 -> 36
                                else -> 11
                            }

                            val curChar = arr[idx].code xor key
                            arr[idx] = curChar.toChar()
                            idx++
                        }
                        String(arr).intern()
                    }
                }
            }
    }
}
