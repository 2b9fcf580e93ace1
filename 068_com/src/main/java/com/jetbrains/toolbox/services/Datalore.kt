/*
 * Migrates locally installed applications of one type into a connected service. It waits for local
 * detection, picks the installed items whose type matches, uninstalls them, and then connects the
 * service with a default config. A guard flag, read first, decides whether every match or only the
 * first one is handled. Log texts, the type filter and the service id come from a string table
 * built once when the file loads. Failures in the uninstall and connect steps are logged instead
 * of rethrown, so a failed uninstall still lets the connect step run.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

private val decodedStrings: Array<String> = buildDecodedStrings()

// Builds the string table of this file from its encoded chunks.
private fun buildDecodedStrings(): Array<String> {
        // Eight slots, filled in chunk order, so each index of the table matches the position of
        // its chunk in the data.
        val result = Array(8) { "" }
        var count = 0
        var encoded = ""
        var length = "".length
        // A chunk length is held as a Char whose code is the number of characters to take. After
        // each chunk, the character at pos supplies the length of the next chunk.
        var chunkLength = '&'
        var pos = -1
        outer@ while (true) {
            // Every chunk of the first data source is decoded with seed 20, because each one
            // returns here through continue@outer.
            var seed = 20
            pos++
            var chunk = encoded.substring(pos, pos + chunkLength.code)
            var stage = -1
            while (true) {
                val decoded = decodeString(seed, toCharsForDecoding(chunk))
                // Stage 0 marks second-source chunks. Running off the end there ends the whole
                // build instead of switching sources again.
                if (stage == 0) {
                    result[count++] = decoded
                    pos += chunkLength.code
                    if (pos >= length) break@outer
                    chunkLength = encoded[pos]
                } else {
                    result[count++] = decoded
                    pos += chunkLength.code
                    if (pos < length) {
                        chunkLength = encoded[pos]
                        continue@outer
                    }
                    // When the first source is used up, the state is reset for a second source,
                    // and pos goes back to -1 so the pos++ below lands on index 0.
                    encoded = ""
                    length = "".length
                    chunkLength = '*'
                    pos = -1
                }
                // Chunks of the second source use seed 120 and stay in this inner loop.
                seed = 120
                pos++
                chunk = encoded.substring(pos, pos + chunkLength.code)
                stage = 0
            }
        }
        return result
    }

/**
 * Only a one-character string gets an extra fixed mask on its single character. Longer strings
 * pass through unchanged.
 */
private fun toCharsForDecoding(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6b).toChar()
    }
    return chars
}

/**
 * Each character is XORed with seed xor a key chosen by index mod 7, so the key pattern repeats
 * every seven characters. For example, index 9 gives 9 % 7 = 2, key 124, and with seed 20 the mask
 * is 20 xor 124 = 104. Interning makes equal results share one instance.
 */
private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val key = when (index % 7) {
            0 -> 101
            1 -> 40
            2 -> 124
            3 -> 84
            4 -> 20
            5 -> 17
            else -> 107
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}

@Deprecated("Remove in 1.25")
suspend fun migrateDatalore(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    localApplications: LocalApplications,
    snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState
) {
    // When this guard reports true, all matching items are migrated; otherwise only the first
    // match is.
    val collectAll = ServiceImpl.isAltGuardSet()
    // Detection must finish before localItems is read, so the filter sees the detected
    // applications.
    localApplications.awaitInitialDetection()
    val list = localApplications.localItems.value.filter { it.applicationType == decodedStrings[2] }
        .let { if (collectAll) it else it.take(1) }
    // Connect runs only when at least one item matched; with no match the function logs and
    // returns.
    if (list.isEmpty()) {
        Logger.info(decodedStrings[0])
        return
    }

    val listToString = list.joinToString()
    Logger.info("${decodedStrings[5]}$listToString")

    // One runCatching wraps the whole loop, so the first failing uninstall skips the remaining
    // items, but the connect step below still runs.
    runCatching {
        for (item in list) {
            applicationManager.uninstallApplication(item.applicationType, item.channelId)
        }
    }.onFailure {
        Logger.error(it, "${decodedStrings[6]}${it.message}")
    }

    Logger.info(decodedStrings[3])

    // A connect failure is only logged. Uninstalls already done stay done.
    runCatching {
        serviceManager.connect(decodedStrings[4], DataloreServiceConfig())
    }.onFailure {
        Logger.error(it, decodedStrings[1])
    }
}
