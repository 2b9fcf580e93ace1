/*
 * Assembles an AccountAuthorization for the installer handler from a fetched device id, a service
 * name, a key name read from a private string table, the shared key list and the storage. The
 * table is filled once, when the file's top-level values are initialised, by cutting
 * length-prefixed chunks from two blocks and XOR-transforming each chunk with that block's key.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

private val strings: Array<String> = buildStrings()

// Two encoded blocks; within each, entries after the first are preceded by a char holding their length.
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(4)
    var plain = ""
    var idx = 0
    var i = 0
    var total = plain.length
    // The first chunk's length is this char's code; each later length is read from the char just
    // before its chunk, which i++ then skips.
    var size = '\u001c'.code
    while (true) {
        val key = 124
        val chunk = plain.substring(i, i + size)
        val chars = stringToXorChars(chunk)
        // idx keeps counting across both loops, so the second block's entries follow the first
        // block's in the four-slot array.
        result[idx++] = xorCipher(key, chars)
        i += size
        if (i >= total) break
        size = plain[i].code
        i++
    }
    plain = ""
    i = 0
    total = plain.length
    size = '/'.code
    while (true) {
        val key = 55
        val chunk = plain.substring(i, i + size)
        val chars = stringToXorChars(chunk)
        result[idx++] = xorCipher(key, chars)
        i += size
        if (i >= total) break
        size = plain[i].code
        i++
    }
    return result.requireNoNulls()
}

private fun stringToXorChars(str: String): CharArray {
    val chars = str.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
    }
    return chars
}

private fun xorCipher(key: Int, data: CharArray): String {
    for (i in data.indices) {
        // The mask repeats every seven chars, e.g. index 9 uses 9 % 7 = 2.
        val maskByte = when (i % 7) {
            0 -> 0x07
            1 -> 0x5D
            2 -> 0x70
            3 -> 0x28
            4 -> 0x29
            5 -> 0x70
            else -> 0x15
        }
        data[i] = (data[i].code xor (key xor maskByte)).toChar()
    }
    return (String(data)).intern()
}

/**
 * Builds an [AccountAuthorization] from the fetched device id, the service name, the key list and the storage.
 */

internal suspend fun InstallerHandler.loadAccount(key: CoroutineScope): AccountAuthorization {
    val deviceId = fetchDeviceId()
    val deviceName = serviceNameOf()
    val keyName = strings[0]
    return AccountAuthorization(deviceId, deviceName, keyName, KeyTable.keyList, getStorage())
}
