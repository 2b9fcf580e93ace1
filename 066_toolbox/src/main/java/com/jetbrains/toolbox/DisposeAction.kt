package com.jetbrains.toolbox

private object DisposeAction : (ConfigFile) -> Unit {
    private val strings: List<String> = decodeStrings("", 6, 113)

    override fun invoke(config: ConfigFile) {
        config.remove(strings[1])
    }
}

// Each chunk is XOR-ed with the key and a seven-entry table; the char after a chunk gives the next chunk's length
private fun decodeStrings(blob: String, firstLength: Int, key: Int): List<String> {
    val table = intArrayOf(97, 91, 17, 40, 50, 97, 78)
    val result = ArrayList<String>()
    var length = firstLength
    var position = 0
    while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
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
