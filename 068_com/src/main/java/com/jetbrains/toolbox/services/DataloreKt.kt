/*
 * Moves locally installed applications of one type over to a service connection. It waits for
 * local detection, filters the local items by a type string from the decoded table, uninstalls
 * each match, then connects the service with a default config. The string table is built once,
 * from XOR-encoded chunks.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

@Deprecated("Remove in 1.25")
public suspend fun migrateDatalore(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    localApplications: LocalApplications,
    snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState,
) {
    // Waiting first makes localItems reflect the detected apps; otherwise the filter could see an
    // empty list and skip the migration.
    localApplications.awaitInitialDetection()

    val datalore = localApplications.localItems.value
        .filter { it.applicationType == decodedStrings[4] }

    // With no match, it logs and returns before any uninstall or connect.
    if (datalore.isEmpty()) {
        Logger.info(decodedStrings[6])
        return
    }

    Logger.info(decodedStrings[2] + datalore.joinToString())

    // One try wraps the whole loop, so the first failing uninstall skips the rest, but the connect
    // step still runs.
    try {
        datalore.forEach {
            applicationManager.uninstallApplication(it.applicationType, it.channelId)
        }
    } catch (e: Throwable) {
        Logger.error(e, decodedStrings[1] + e.message)
    }

    Logger.info(decodedStrings[5])

    try {
        // A connect failure is logged, not rethrown.
        serviceManager.connect(decodedStrings[3], DataloreServiceConfig())
    } catch (t: Throwable) {
        Logger.error(t, decodedStrings[7])
    }
}

/**
 * Filled when this file's class initializes, before migrateDatalore can read indices up to 7.
 */
private val decodedStrings: Array<String> = buildDecodedStrings()

// Decodes the string table: two encoded parts, each made of length-prefixed chunks.
@Suppress("UNCHECKED_CAST")
private fun buildDecodedStrings(): Array<String> {
    val strings = arrayOfNulls<String>(8)
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = '/'.code
    var position = -1
    var key = 81
    var secondPart = false
    while (true) {
        // The pre-increment skips the length character just read; starting at -1 makes the first
        // chunk begin at index 0.
        position++
        strings[index++] = decodeString(key, toCharBuffer(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = encoded[position].code
            continue
        }
        if (secondPart) break
        encoded = ""
        length = encoded.length
        chunkLength = '&'.code
        position = -1
        key = 83
        secondPart = true
    }
    return strings as Array<String>
}

private fun toCharBuffer(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Single-character chunks get an extra XOR with 0x70 before the shared decode.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x70).toChar()
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 110
            1 -> 123
            2 -> 86
            3 -> 55
            4 -> 121
            5 -> 81
            else -> 112
        }
        // Each character is XORed with the key XORed with a mask that repeats every seven
        // positions; for key 81 at i=0 that is 81 xor 110 = 63.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
