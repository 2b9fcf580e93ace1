/*
 * Reports a change for an InstalledItem to an UpdateListener from suspend code, passing the item
 * first and the InstalledItem taken from a LocalItem second; a private two-entry string table is
 * built at initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalItem

internal suspend fun UpdateListener.notifyLocalItemChanged(item: InstalledItem, localItem: LocalItem) {
    // getInstalledItem is called on each notification, so the second argument reflects the
    // LocalItem at the time of the call.
    onItemChanged(item, localItem.getInstalledItem())
}

private val strings: Array<String?> = decodeStrings()

// Decodes the string table: each chunk is XOR-ed with a per-position key.
private fun decodeStrings(): Array<String?> {
    val strings0 = arrayOfNulls<String>(2)
    var index = 0
    val constant = ""
    val length = constant.length
    var size = 10
    var start = -1
    do {
        val chars = constant.substring(++start, start + size)
        // The mask for each character is 50 XOR the key entry at its position modulo 7.
        val i = 50
        val a = chars.toCharArray()
        if (a.size < 2) {
            a[0] = (a[0].toInt() xor 72).toChar()
        }
        val strings = arrayOf(98, 126, 44, 29, 38, 48, 72)
        for (i0 in a.indices) {
            val ch = a[i0].toInt()
            val kv = strings[i0 % 7]
            a[i0] = (ch xor (i xor kv)).toChar()
        }
        strings0[index++] = (String(a) as java.lang.String).intern()
        start += size
        if (start >= length) {
            break
        }
        size = constant[start].toInt()
    } while (true)
    return strings0
}
