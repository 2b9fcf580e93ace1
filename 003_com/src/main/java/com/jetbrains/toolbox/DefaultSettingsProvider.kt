/*
 * Supplies a DescriptorProvider that takes its name from entry 0 of its own string table and
 * creates a manifest only for apps with pricing settings. resolveManifest returns a fresh object
 * from newObject() when project.settings.pricing is set, and null otherwise. validate accepts any
 * input without checks. The companion builds its four-entry table once, when the companion is
 * initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class DefaultSettingsProvider : DescriptorProvider {
    override val name: String get() = strings[0]

    override fun resolveManifest(project: InstalledApp): fR? {
        // Only whether pricing is present matters; its value is never read.
        return if (project.settings.pricing != null) {
            newObject()
        } else {
            null
        }
    }

    /**
     * The body is empty, so validation never throws and never changes the object.
     */
    override fun validate(objectNode: fR, product: InstalledApp) {}

    companion object {
        private val strings: Array<String> = initStrings()

        // Builds the string table from its encoded chunks; the second source uses a different key.
        private fun initStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var index = 0
            var source = ""
            var length = source.length
            // This is the length of the first chunk; each later length is read from the char just
            // before its chunk.
            var chunkLength = '\t'.code
            var position = -1
            var key = 90
            var secondSource = false
            while (true) {
                position++
                table[index++] = decryptString(key, prepareKey(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondSource) {
                    break
                }
                secondSource = true
                source = ""
                length = source.length
                chunkLength = '\u0016'.code
                position = -1
                key = 2
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepareKey(source: String): CharArray {
            val chars = source.toCharArray()
            // Chunks of length one get an extra XOR; longer chunks are handled by decryptString
            // alone.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 90
                    1 -> 1
                    2 -> 96
                    3 -> 116
                    4 -> 1
                    5 -> 18
                    else -> 68
                }
                // Each char is XORed with key xor its position's mask; for example, index 8 uses
                // the mask for 8 % 7 = 1.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
