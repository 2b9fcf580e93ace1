/*
 * Exposes three strings decoded once, when the object is initialized, from two packed strings. It
 * uses the same chunk layout as the table in OptionsFile but with its own keys and XOR cycle. The
 * properties are lateinit with private setters, so only the init block assigns them. Reading one
 * before initialization has finished throws.
 */
package com.jetbrains.toolbox

object StringTable {
    @JvmStatic
    lateinit var first: String
        private set

    @JvmStatic
    lateinit var second: String
        private set

    @JvmStatic
    lateinit var third: String
        private set

    init {
        // Decodes the packed table chunk by chunk: one key for the first part, another for the second
        val decodedValues = Array<String>(6) { "" }
        var count = 0
        var encrypted = ""
        var length = encrypted.length
        var chunkLength = '\u0015'
        var offset = -1
        main@while(true){
        // The first part is decoded with '\\' as its key; the second part switches to 'g'.
        var key = '\\'
        offset++
        var chunk = encrypted.substring(offset, offset + chunkLength.toInt())
        var state = -1
        while(true){
            val decoded = String(decodeChars(key.code, toXorChars(chunk))).intern()
            when (state) {
                0 -> {
                    decodedValues[count++] = decoded
                    offset += chunkLength.toInt()
                    if(offset < length){
                        chunkLength = encrypted[offset]
                    } else {
                        // Each property is assigned twice, and the later assignment wins, so first
                        // is entry 0, second is entry 5 and third is entry 4.
                        this.third = decodedValues[1]
                        this.first = decodedValues[2]
                        this.second = decodedValues[3]
                        this.first = decodedValues[0]
                        this.second = decodedValues[5]
                        this.third = decodedValues[4]
                        break@main
                    }
                }
                else ->{
                    decodedValues[count++] = decoded
                    offset += chunkLength.toInt()
                    if(offset < length){
                        chunkLength = encrypted[offset]
                        continue@main
                    }
                    // Moves on to the second packed part with a new first chunk length and offset
                    // -1.
                    encrypted = ""
                    length = encrypted.length
                    chunkLength = '\u000c'
                    offset = -1
                }
            }
            key = 'g'
            offset++
            chunk = encrypted.substring(offset, offset + chunkLength.toInt())
            state = 0
        }
        }
    }

    /**
     * The extra XOR applies only to single-character chunks.
     */
    private fun toXorChars(ch: String): CharArray {
        val chars = ch.toCharArray()
        if(chars.size<2){
            chars[0] = (chars[0].toInt() xor '>'.toInt()).toChar()
        }
        return chars
    }

    /**
     * Each position is XORed with mask XOR a cycle value chosen by index % 7. Applying the same
     * XOR again restores the input.
     */
    private fun decodeChars(mask: Int, chars: CharArray): CharArray{
        for(i in chars.indices){
            chars[i] = (chars[i].toInt() xor (mask xor when(i % 7){
                0-> '\u000c'.toInt()
                1-> 'J'.toInt()
                2-> '<'.toInt()
                3-> 'h'.toInt()
                4-> 'U'.toInt()
                5-> 'W'.toInt()
                else-> '>'.toInt()
            })).toChar()
        }
        return chars
    }
}
