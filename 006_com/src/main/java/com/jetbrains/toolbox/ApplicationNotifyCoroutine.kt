/*
 * Adds a suspending hook extension that passes an installed item on to the hook's failure
 * callback, and builds a private two-entry string table when the file loads by splitting packed
 * text into length-prefixed chunks and unmasking each one.
 */
package com.jetbrains.toolbox

private val strings: Array<String> = buildStrings()

/**
 * Forwards the item unchanged to onItemFailed, and nothing else happens here.
 */
suspend fun InstallPipelineHook.notifyApplication(item: InstalledItem) {
    onItemFailed(item)
}


private fun buildStrings(): Array<String> {
    val table = Array(2) { "" }
    var index = 0
    var packed = ""
    val length = "".length
    var chunkLength = '/'
    var offset = -1
    while (true) {
        // Each chunk's length is the code of the character just before it, so offset is first
        // moved past that length character.
        offset++
        val chunk = packed.substring(offset, offset + chunkLength.code)
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 41).toChar()
        }
        val charCount = chars.size
        var pos = 0
        while (pos < charCount) {
            val current = chars[pos]
            val mask = when (pos % 7) {
                0 -> 97
                1 -> 127
                2 -> 61
                3 -> 127
                4 -> 8
                5 -> 123
                else -> 41
            }
            // Each char is XORed with 98 xor a mask chosen by position mod 7, so position 7 reuses
            // the mask of position 0.
            chars[pos] = (current.code xor (98 xor mask)).toChar()
            pos++
        }
        table[index] = java.lang.String(chars).intern()
        index++
        offset += chunkLength.code
        if (offset >= length) {
            break
        } else {
            chunkLength = packed[offset]
        }
    }
    return table
}
