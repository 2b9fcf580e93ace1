/*
 * Starts a Toolbox application for cloning a Space project. It passes the chosen tool's
 * application and channel ids, plus one argument built around the entry's SSH URL. The surrounding
 * text comes from a string table that prepare and decode fill once, when the file loads, so the
 * table is ready before launchCloneTool reads it.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry

// String table, decoded once when the file is loaded
private val strings: Array<String?> = run {
    val table = arrayOfNulls<String>(3)
    var count = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = '/'.code
    var offset = -1
    // Each pass decodes the chunkLength characters after offset into the next slot, then reads the
    // following chunk's length from the character at the new offset.
    while (true) {
        offset++
        table[count++] = decode(112, prepare(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    table
}

suspend fun launchCloneTool(applicationManager: ApplicationManager, item: ToolEntryForCloning, entry: SpaceProjectEntry) {
    val applicationId = item.applicationIdAndChannel.applicationId
    val channelId = item.applicationIdAndChannel.channelId
    val sshUrl = entry.sshUrl
    // The list holds a single string: table entry 2, then the SSH URL, then table entry 1.
    val list = listOf(strings[2] + sshUrl + strings[1])
    applicationManager.startApplication(applicationId, channelId, list)
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 3).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 100
            1 -> 67
            2 -> 35
            3 -> 114
            4 -> 102
            5 -> 117
            else -> 3
        }
        // Each character is XORed with key xor a mask that repeats every 7 positions; with key 112
        // at index 0 this is 112 xor 100 = 20.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
