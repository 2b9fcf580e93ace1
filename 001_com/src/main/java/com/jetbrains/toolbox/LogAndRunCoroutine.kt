/*
 * Logs a message taken from a file-private string table, then hands the descriptor and the
 * uninstallOnly flag to the updater's downloadAndInstall. The table is built once, on first
 * access, by slicing length-prefixed chunks and XOR-decoding each.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import org.tinylog.kotlin.Logger

suspend fun logAndRun(updater: ItemUpdater, descriptor: AppDescriptor, uninstallOnly: Boolean) {
    Logger.info(strings[2])
    updater.downloadAndInstall(
        input = descriptor, uninstallOnly = uninstallOnly
    )
}

// Encrypted string table: length-prefixed chunks, each decoded with the same key.
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(3)
    var count = 0
    val data = ""
    var length = 0x2f
    var index = 0
    while (true) {
        table[count++] = decode(32, data.substring(index, index + length))
        index += length
        if (index >= data.length) break
        // After each chunk, the code of the next char gives the following chunk's length. The loop
        // stops once the index reaches the end.
        length = data[index].code
        index++
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x27).toChar()
    }
    for (index in chars.indices) {
        // The mask repeats every seven chars. With key 32, index 8 takes mask 19, so that char is
        // XORed with 32 xor 19 = 51.
        val mask = when (index % 7) {
            0 -> 16
            1 -> 19
            2 -> 16
            3 -> 12
            4 -> 53
            5 -> 87
            else -> 39
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
