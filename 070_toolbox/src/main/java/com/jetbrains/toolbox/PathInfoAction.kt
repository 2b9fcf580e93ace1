/*
 * Writes four path properties into a VmOptions. Each path is the trimmed directory with a fixed
 * suffix from the string table appended, turned into a File and formatted by
 * VmOptionsUpdater.pathHelper. When the trimmed directory is empty, four properties are removed
 * first. The method then returns only if ConfigReader.descriptors is null; otherwise it still sets
 * the four paths. The 14-entry table is read in two segments, each with its own key and first
 * chunk length.
 */
package com.jetbrains.toolbox

import java.io.File

internal class PathInfoAction(private val directory: String?) : Function1<com.jetbrains.toolbox.VmOptions, kotlin.Unit> {
      override operator fun invoke(vmOptions: com.jetbrains.toolbox.VmOptions): kotlin.Unit  = execute(vmOptions)

    /**
     * Writes paths derived from this instance's [directory] to the passed-in [VmOptions],
     * removing them first when the directory is empty.
     */
    public fun execute(options: VmOptions) {
        val descriptors = ConfigReader.descriptors
        // A null directory is handled the same way as a blank one.
        val path = (directory ?: "").trim().removeSuffix("")
        if (path.isEmpty()) {
            options.removeProperty(strings[9])
            options.removeProperty(strings[11])
            options.removeProperty(strings[6])
            options.removeProperty(strings[7])
            // With an empty path and non-null descriptors, execution falls through, so each value
            // is built from the suffix alone, for example File(strings[12]) for the first key.
            if (descriptors == null) {
                return
            }
        }
        // Pairs of key index and suffix index: 8 with 12, 1 with 5, 3 with 2, and 13 with 10.
        options.setProperty(strings[8],
            VmOptionsUpdater.pathHelper.formatPath(File((path + strings[12])
                )))
        options.setProperty(strings[1],
            VmOptionsUpdater.pathHelper.formatPath(File((path + strings[5])
                )))
        options.setProperty(strings[3],
            VmOptionsUpdater.pathHelper.formatPath(File((path + strings[2])
                )))
        options.setProperty(strings[13],
            VmOptionsUpdater.pathHelper.formatPath(File((path + strings[10])
                )))
    }

    companion object {
        // Decoded string constants of this class, stored in two encoded segments
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var key = 112
            var encoded = ""
            var chunkLength = 6
            var position = -1
            // Once the first segment runs out, this flag lets the loop make exactly one more pass
            // over a second segment.
            var secondSegment = false
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < encoded.length) {
                    chunkLength = encoded[position].code
                    continue
                }
                // The second pass restarts at position -1, with first chunk length 7 and key 110.
                // Count is not reset, so the second segment's entries follow the first segment's
                // entries in the array.
                if (secondSegment) break
                secondSegment = true
                encoded = ""
                chunkLength = 7
                position = -1
                key = 110
            }
            decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk is XORed with 0x1d before decoding.
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 10 gives 10 % 7 = 3, so the mask is 7, and with key 112 the
                // character is XORed with 112 xor 7 = 119.
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 13
                    2 -> 125
                    3 -> 7
                    4 -> 58
                    5 -> 21
                    else -> 29
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
