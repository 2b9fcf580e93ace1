/*
 * Removes one fixed property from a VmOptions each time the object is invoked as a function. The
 * property name is entry 1 of a two-entry string table that is built once, when the object
 * initializes. To build it, the code splits an encoded string into chunks and passes each chunk
 * through unmask and then decode.
 */
package com.jetbrains.toolbox

internal object CleanupAction : Function1<com.jetbrains.toolbox.VmOptions, kotlin.Unit> {
      /**
       * Forwarding to execute lets the object be passed wherever a (VmOptions) -> Unit is
       * expected.
       */
      override operator fun invoke(vmOptions: com.jetbrains.toolbox.VmOptions): kotlin.Unit  = execute(vmOptions)

    /**
     * Removes a single property from the given [VmOptions].
     */
    public fun execute(options: VmOptions) {
        options.removeProperty(strings[1])
    }

    // Decoded string constants of this object
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        var chunkLength = 6
        var position = -1
        while (true) {
            position++
            decoded[count++] = decode(21, unmask(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) break
            // The character after each chunk gives the length of the next chunk, and the next read
            // starts one past that character. Only the first chunk, of length 6, has no length
            // character in front of it.
            chunkLength = encoded[position].code
        }
        decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk gets this extra XOR with 0x25. Longer chunks go to decode
            // unchanged.
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: index 9 gives 9 % 7 = 2, so the mask is 92, and the character is XORed with
            // 21 xor 92 = 73.
            val mask = when (index % 7) {
                0 -> 9
                1 -> 55
                2 -> 92
                3 -> 21
                4 -> 58
                5 -> 85
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
