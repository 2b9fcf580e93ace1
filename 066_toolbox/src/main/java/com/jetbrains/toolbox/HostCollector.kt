package com.jetbrains.toolbox

private class HostCollector(private val hosts: MutableSet<String>) : (String, Map<String, String>) -> Unit {
    override fun invoke(section: String, settings: Map<String, String>) {
        if (settings[strings[6]]?.startsWith(strings[1]) ?: return) {
            val value = settings[strings[12]] ?: return
            val hostname = if (value.startsWith(strings[10])) {
                val alias = settings[strings[11]] ?: return
                alias.substring(0, alias.indexOf(strings[4]))
            } else {
                value.substring(0, value.indexOf(strings[13]))
            }

            if (!hostname.matches(Regex(strings[9]))) {
                hosts += hostname.removeSuffix("")
            }
        }
    }

    private companion object {
        // The table is stored in two encoded blobs, each with its own key
        val strings: List<String> = decodeStrings("", 53, 99) + decodeStrings("", 4, 79)
    }
}

// Each chunk is XOR-ed with the key and a seven-entry table; the char after a chunk gives the next chunk's length
private fun decodeStrings(blob: String, firstLength: Int, key: Int): List<String> {
    val table = intArrayOf(11, 108, 44, 53, 109, 5, 85)
    val result = ArrayList<String>()
    var length = firstLength
    var position = 0
    while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x55).toChar()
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
