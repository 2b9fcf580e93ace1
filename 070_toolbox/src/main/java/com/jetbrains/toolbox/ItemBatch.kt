/*
 * Groups one installed item with its list of patches, sums the patches' sizes and renders both as
 * text. totalSize() walks items in list order. toString() draws its fixed text from a companion
 * strings array built once at class load by two loops that share one seven-value mask table; of
 * its four slots, only entries 1 and 3 are read here.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo

data public class ItemBatch(
    public val config: InstalledItem,
    public val items: List<PatchInfo>
) {
    /**
     * Sums sizeBytes as a Long starting at 0, so an empty list gives 0; with sizes 10 and 20 every
     * patch is added for 30. When ProtocolMessage.descriptors is non-null, the loop ends after
     * adding the first patch, so the result is that patch's size alone.
     */
    fun totalSize(): Long {
        var total: Long = 0L
        val messageDescriptors = ProtocolMessage.descriptors
        for (patch in items) {
            total += patch.sizeBytes
            if (messageDescriptors != null) {
                break
            }
        }
        return total
    }

    override fun toString(): String {
        // Puts config between entries 3 and 1 and items after them; the list prints through its
        // own toString.
        return "${strings[3]}$config${strings[1]}$items${""}"
    }

    private companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = run {
            // Four slots shared by both loops, which write through the same running index i.
            val arr = Array<String>(4) { "" }
            var i = 0
            var length = "".length
            var str: String
            var k = -1
            var n = 8
            while (true) {
                str = ""
                ++k
                val key = 119
                arr[i++] = run {
                    // The segment begins just after k and runs n chars; the first length, 8, is
                    // given up front.
                    val sub = str.substring(k, k + n)
                    val chars = run {
                        val chars = sub.toCharArray()
                        if (chars.size < 2) {
                            // One-char segments get an extra XOR with 0x3C first.
                            chars[0] = (chars[0].toInt() xor 0x3C).toChar()
                        }
                        chars
                    }
                    for (idx in 0 until chars.size) {
                        // With key 119 and idx 0 the mask is 119 xor 46 = 89; idx 7 wraps back to
                        // that same table value.
                        chars[idx] =
                            (chars[idx].toInt() xor (key xor when (idx % 7) {
                                0 -> 46
                                1 -> 95
                                2 -> 32
                                3 -> 122
                                4 -> 89
                                5 -> 5
                                else -> 60
                            })).toChar()
                    }
                    String(chars).intern()
                }
                k += n
                if (k >= length) {
                    break
                }
                // The char at k is read as the length of the next segment.
                n = str[k].toInt()
            }
            str = ""
            length = "".length
            k = -1
            n = 7
            while (true) {
                val key = 30
                arr[i++] = run {
                    // The second loop, with key 30, starts each segment one past its length char
                    // and advances k by 1 + n.
                    val sub = str.substring(k + 1, k + 1 + n)
                    val chars = run {
                        val chars = sub.toCharArray()
                        if (chars.size < 2) {
                            chars[0] = (chars[0].toInt() xor 0x3C).toChar()
                        }
                        chars
                    }
                    for (idx in 0 until chars.size) {
                        chars[idx] =
                            (chars[idx].toInt() xor (key xor when (idx % 7) {
                                0 -> 46
                                1 -> 95
                                2 -> 32
                                3 -> 122
                                4 -> 89
                                5 -> 5
                                else -> 60
                            })).toChar()
                    }
                    String(chars).intern()
                }
                k += 1 + n
                if (k >= length) {
                    break
                }
                n = str[k].toInt()
            }
            arr
        }
    }
}
