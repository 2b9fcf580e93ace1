package com.jetbrains.toolbox

internal object ReleaseAction : (ConfigFile) -> Unit {
    private val strings: List<String> = decodeStrings("", 2, 47)

    override fun invoke(config: ConfigFile) {
        config.remove(strings[1])
    }
}

// Each chunk is XOR-ed with the key and a seven-entry table; the char after a chunk gives the next chunk's length
private fun decodeStrings(blob: String, firstLength: Int, key: Int): List<String> {
    val table = intArrayOf(52, 17, 109, 36, 100, 66, 111)
    val result = ArrayList<String>()
    var length = firstLength
    var position = 0
    while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6f).toChar()
        }
        for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
        }
        result += String(chars).intern()
        position += length
        if (position >= blob.length) break
        length = blob[position].code
        position++
    }
    return result
}
