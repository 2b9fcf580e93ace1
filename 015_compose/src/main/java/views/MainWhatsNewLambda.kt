/*
 * Records a "what's new" version in Storage. It writes the first entry of a key table into
 * lastShownWhatsNewVersion. The table is decoded once, when the object is initialized, by
 * splitting packed text into length-prefixed chunks and XOR-masking each character with key 2.
 */
package views

import com.jetbrains.toolbox.settings.Storage

internal object MainWhatsNewLambda : (Storage) -> Unit {
    override fun invoke(storage: Storage) {
        // The write happens every time the object is invoked, and it replaces any earlier value.
        storage.lastShownWhatsNewVersion = messageKeys[0]
    }

    // Packed chunks: every chunk after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private val messageKeys: Array<String> = run {
        val keys = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        // The first chunk is 9 characters long ('\t'). Every later length is read from the
        // character just before its chunk.
        var chunkLength = '\t'.code
        var offset = 0
        while (true) {
            keys[count++] = xorDecode(2, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // Decoding stops once the offset reaches the end of the packed text. The chunk count
            // must not exceed the 2 slots.
            if (offset >= packed.length) {
                break
            }
            chunkLength = packed[offset].code
            offset++
        }
        keys as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk gets an extra XOR with 0x40 before the position masks are applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The masks cycle with index % 7. For example, index 7 reuses the mask 100 from index
            // 0.
            val mask = when (index % 7) {
                0 -> 100
                1 -> 56
                2 -> 79
                3 -> 121
                4 -> 98
                5 -> 86
                else -> 64
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
