/*
 * Publishes the scanner's current tool list when it differs from the stored one, and starts a
 * follow-up sync step for it. The comparison and the update both run while holding lock, so two
 * callers that use this lock cannot both see the old value and both publish. A three-entry string
 * table decoded with key 93 supplies the log text used when nothing has changed.
 */
package com.jetbrains.toolbox

import c.a.BR
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

// The string table is stored encoded and decoded when this file is first used.
private val strings: Array<String?> = arrayOfNulls<String>(3).also { table ->
    var index = 0
    var length = '/'.code
    var pos = -1
    val data = ""
    while (true) {
        pos++
        table[index++] = decode(93, toChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            break
        }
        length = data[pos].code
    }
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 109
            1 -> 122
            2 -> 21
            3 -> 33
            4 -> 74
            5 -> 49
            else -> 36
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal fun LocalToolsScanner.syncProjectList(projectSource: SourceChangeType) {
    lock.withLock {
        val local = scannedTools
        // Only publish and process the list when it differs from the current one.
        if (context.get() != local) {
            // Storing the list before the step starts means a repeat call with the same list logs
            // a message instead of starting a second step.
            context.set(local)
            // The step receives this scanner and projectSource and is passed to BR.a.
            BR.a(block = SyncStepLambda(this, projectSource, null))
        } else {
            Logger.info(strings[1])
        }
    }
}
