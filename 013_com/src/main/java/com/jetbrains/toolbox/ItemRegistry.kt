package com.jetbrains.toolbox

/**
 * Keeps one [ItemHandler] for each distinct item name found in [localItems].
 */
class ItemRegistry(
    private val localItems: List<InstalledTool>,
    private val patches: List<ConfigWrapper>
) {
    private val entriesByName = mutableMapOf<String, ItemHandler>()

    init {
        val seen = mutableSetOf<String>()
        for (pi in localItems) {
            val name = pi.name
            if (name !in seen) {
                seen.add(name)
                val inner = ItemHandler(name, localItems, patches)
                entriesByName[name] = inner
            }
        }
    }

    /**
     * Resolves [k] through the handler registered under its name, or returns null
     * when no handler has that name.
     */
    fun resolve(k: ProductInfo2): ItemBundle? {
        val name = k.name
        val inner = entriesByName[name] ?: return null
        return inner.resolve(k)
    }

    // @formatter:off
    private companion object {
        val strings: Array<String> = arrayOfNulls<String>(3).let { arr ->
            val enc = ""
            var count = 0
            var chunkLength = 4
            var pos = -1
            // each further chunk is prefixed by a char holding its length
            while (true) {
                pos++
                arr[count++] = decodeString(24, xorChars(enc.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= enc.length) break
                chunkLength = enc[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            arr as Array<String>
        }
        fun xorChars(s: String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].toInt() xor 0x3D).toChar() }
        fun decodeString(key: Int, chars: CharArray): String {
            var i = 0; while (i < chars.size) { val m = when (i % 7) {
                0 -> 75; 1 -> 78; 2 -> 64; 3 -> 107; 4 -> 21; 5 -> 97; else -> 61
            }; chars[i] = (chars[i].toInt() xor (key xor m)).toChar(); i++ }; return String(chars).intern() }
    }
    // @formatter:on
}
