/*
 * Holds an update's optional installation header, its plugin descriptor body and an optional item
 * batch, and renders them as text. describe() joins fixed text pieces with the header path and the
 * body's JSON, while toString() lists all three parts. Both methods take their fixed text from the
 * companion's strings array, which is filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor

public data class UpdateEnvelope(
    val header: InstallationInfo?,
    val body: PluginDescriptor,
    val meta: ItemBatch?
) {
    /**
     * A null header puts the text "null" where the path goes, because Kotlin templates print null
     * that way; a literal closing brace follows the body's JSON.
     */
    fun describe(): String {
        return "${strings[1]}${header?.path}${strings[4]}${body.toJsonString()}}"
    }

    override fun toString(): String {
        // Uses entries 5, 3 and 2 around the three properties; the trailing empty template adds
        // nothing.
        return "${strings[5]}$header${strings[3]}$body${strings[2]}$meta${""}"
    }

    private companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = run {
            // Six slots: the first loop fills them from index 0 and the second continues at the
            // same running i, so together they must write no more than six entries.
            val arr = Array<String>(6) { "" }
            var i = 0
            var length = "".length
            var str: String
            var k = -1
            var n = 10
            while (true) {
                str = ""
                ++k
                val key = 75
                arr[i++] = run {
                    // Each segment is n chars starting right after k; once k has moved past it,
                    // the char at k gives the next segment's length.
                    val sub = str.substring(k, k + n)
                    val chars = run {
                        val chars = sub.toCharArray()
                        if (chars.size < 2) {
                            // One-char segments get an extra XOR with 0x5D before the shared
                            // per-position XOR below.
                            chars[0] = (chars[0].toInt() xor 0x5D).toChar()
                        }
                        chars
                    }
                    for (idx in 0 until chars.size) {
                        // Each char is XORed with key XOR a value picked by idx % 7; with key 75
                        // and idx 8, idx % 7 is 1, so the mask is 75 xor 67 = 8.
                        chars[idx] =
                            (chars[idx].toInt() xor (key xor when (idx % 7) {
                                0 -> 84
                                1 -> 67
                                2 -> 17
                                3 -> 107
                                4 -> 48
                                5 -> 103
                                else -> 93
                            })).toChar()
                    }
                    // Interning lets equal texts share one instance.
                    String(chars).intern()
                }
                k += n
                if (k >= length) {
                    break
                }
                n = str[k].toInt()
            }
            str = ""
            length = "".length
            k = -1
            n = 2
            while (true) {
                val key = 54
                arr[i++] = run {
                    // Here a segment starts at k + 1, skipping the length char at k, and k then
                    // moves on by 1 + n; key 54 with idx 0 gives the mask 54 xor 84 = 98.
                    val sub = str.substring(k + 1, k + 1 + n)
                    val chars = run {
                        val chars = sub.toCharArray()
                        if (chars.size < 2) {
                            chars[0] = (chars[0].toInt() xor 0x5D).toChar()
                        }
                        chars
                    }
                    for (idx in 0 until chars.size) {
                        chars[idx] =
                            (chars[idx].toInt() xor (key xor when (idx % 7) {
                                0 -> 84
                                1 -> 67
                                2 -> 17
                                3 -> 107
                                4 -> 48
                                5 -> 103
                                else -> 93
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
