/*
 * Logs a message, then refreshes enterprise VM options inside a download-manager session. Any
 * throwable is logged rather than rethrown. Message text comes from a lazily built table that is
 * unpacked from one packed string on first access.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler

import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

// Log messages are stored packed and masked; each chunk is prefixed by its length.
private val messages: Array<String?> by lazy {
    val packed = ""
    val result = arrayOfNulls<String>(3)
    var count = 0
    var chunkLength = '/'.code
    var offset = -1
    while (true) {
        // The first pass moves from -1 to 0. Later passes skip the length-prefix char, so the
        // substring covers only the chunk body.
        offset++
        result[count++] = unmask(63, flipSingleChar(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
            break
        }
        chunkLength = packed[offset].code
    }
    result
}

private fun flipSingleChar(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-char chunks get this extra xor. Longer chunks pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 89
            1 -> 18
            2 -> 73
            3 -> 32
            4 -> 109
            5 -> 19
            else -> 63
        }
        // Xor with the key combined with a mask that cycles every seven positions, so the same
        // routine both masks and unmasks.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private suspend fun logUpdateFailure(status: CheckingForUpdatesStatus, downloadManager: DownloadManagerImpl, handler: EnterpriseApplicationHandler) {
    Logger.info(messages[1])
    try {
        withContext(downloadManager.createSession()) {
            updateEnterpriseVmOptions(handler)
        }
    } catch (e: Throwable) {
        // The exception's message is appended to the text, and nothing propagates to the caller.
        Logger.error(e, messages[2] + e.message)
    }
}
