/*
 * Starts an indeterminate progress task whose label comes from a string table decoded at load,
 * with IndeterminateProgressAction bound to this scheduler.
 */
package com.jetbrains.toolbox

// Auto-update progress trigger
suspend fun UpdateScheduler.autoUpdateProgress() {
    val label = getI18n().tr(strings[1])
    store.runTask(label, ProgressState.INDETERMINATE, action = IndeterminateProgressAction(this))
}

private val strings = decodeStrings()

private fun toXorChars(s: String): CharArray {
    val c = s.toCharArray()
    if (c.size < 2) {
        // Only one-character segments get this extra XOR with 7.
        c[0] = (c[0].code xor 7).toChar()
    }

    return c
}

private fun decryptString(i: Int, c: CharArray): String {
    for (k in c.indices) {
        val constant = when (k % 7) {
            0 -> 75
            1 -> 12
            2 -> 38
            3 -> 74
            4 -> 93
            5 -> 29
            else -> 7
        }
        // The mask is key xor a constant that repeats every 7 chars, so with key 51 at k = 0 it is
        // 51 xor 75 = 120.
        c[k] = (c[k].code xor (i xor constant)).toChar()
    }
    return String(c).intern()
}

// Decodes the encrypted string table: two length-prefixed blocks, each with its own key
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(4)
    var encryptedData = ""
    var length = encryptedData.length
    var segmentLength = 47
    var index = -1
    var resultIndex = 0
    var key = 51
    var lastBlock = false

    while (true) {
        index++
        val nextSegment = encryptedData.substring(index, index + segmentLength)
        result[resultIndex++] = decryptString(key, toXorChars(nextSegment))

        index += segmentLength
        if (index < length) {
            // Read from the char after each segment, this sets the next segment's length.
            segmentLength = encryptedData[index].code
            continue
        }
        if (lastBlock) {
            break
        }

        // Second block: new data, 20 as its first segment length, key 111, and a flag so the loop
        // stops after this block.
        encryptedData = ""
        length = encryptedData.length
        segmentLength = 20
        index = -1
        key = 111
        lastBlock = true
    }

    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}
