/*
 * Exposes account service settings as properties backed by a 13-entry string table that is decoded
 * once, when the object is created. initStrings reads a source in variable-length chunks across
 * two passes, and decodeChars and decodeString turn each chunk into an entry. The getters pick
 * entries by index, and some of them assemble one value from several entries.
 */
package com.jetbrains.toolbox.accounts

object JBAConstants {
        private val strings: Array<String> = initStrings()

    // Decodes the obfuscated string table in two passes with different seeds and chunk lengths
    private fun initStrings(): Array<String> {
        val stringsA = Array(13) { "" }
        var index = 0
        var args = ""
        var length = args.length
        var chunkLength = 8
        var position = -1
        // The first pass uses seed 98 with a first chunk length of 8, and after each chunk the
        // next char code gives the next length. When the source ends, a second pass starts with
        // seed 12 and chunk length 4 in phase 0, and leaves the loop when its source ends.
        loop@ while (true) {
            var seed = 98
            position++
            var chunk: String = args.substring(position, position + chunkLength)
            var phase = -1
            while (true) {
                val decoded = decodeString(seed, decodeChars(chunk))
                when (phase) {
                    0 -> {
                        stringsA[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = args[position].code
                        } else {
                            break@loop
                        }
                    }

                    else -> {
                        stringsA[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = args[position].code
                            continue@loop
                        }

                        args = ""
                        length = args.length
                        chunkLength = 4
                        position = -1
                    }
                }
                seed = 12
                position++
                chunk = args.substring(position, position + chunkLength)
                phase = 0
            }
        }

        return stringsA
    }

    private fun decodeChars(encoded: String): CharArray {
        val encodedCharArray = encoded.toCharArray()
        if (encodedCharArray.size < 2) {
            // Only a one-character chunk gets this extra XOR with 23.
            encodedCharArray[0] = (encodedCharArray[0].code xor 23).toChar()
        }

        return encodedCharArray
    }

    private fun decodeString(seed: Int, encodedCharArray: CharArray): String {
        val size = encodedCharArray.size

        var i = 0
        while (i < size) {
            val enc = encodedCharArray[i]
            // For example, position 10 gives 10 % 7 = 3, which selects 72, so that char is XORed
            // with seed xor 72.
            val ref = when (i % 7) {
                0 -> 31
                1 -> 16
                2 -> 17
                3 -> 72
                4 -> 109
                5 -> 97
                else -> 23
            }
            encodedCharArray[i] = (enc.code xor (seed xor ref)).toChar()
            i++
        }
        return String(encodedCharArray).intern()
    }

    val JBA_BASE_URL: String get() = strings[7]

    val JBA_CONFIG_URL: String get() = strings[10]

    val JBA_OAUTH_FALLBACK_URL: String get() = strings[12]

    val JBA_OAUTH_CLIENT_ID: String get() = strings[5]

    val JBA_OAUTH_REDIRECT_URL: String
        get() {
            // Joins entries 4, 3, 11 and 6 with no separator, building a new string on every
            // access.
            return sequenceOf(strings[4], strings[3], strings[11], strings[6]).joinToString("")
        }

    val JBA_ASSETS_URL_PATH: String get() = strings[8]

    /**
     * Returns a new four-element list of entries 2, 9, 0 and 1 on every access.
     */
    val JBA_OAUTH_SCOPES: List<String> get() = sequenceOf(strings[2], strings[9], strings[0], strings[1]).toList()
    }
