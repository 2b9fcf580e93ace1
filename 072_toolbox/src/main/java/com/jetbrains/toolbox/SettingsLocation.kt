/*
 * Computes settingsDir once, when the file's top-level state initializes: a five-entry string
 * table is decoded from two blobs and then joined into a platform-specific directory. On macOS
 * four entries are nested under AppDirs.homeDir, and elsewhere one entry is placed under
 * AppDirs.cacheDir.
 */
package com.jetbrains.toolbox

import java.io.File

// Decodes the string table (two encoded blobs of length-prefixed segments), then picks the platform's directory
val settingsDir: File = run {
    val decoded = arrayOfNulls<String>(5)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 4
    var offset = -1
    var key = 121
    var onSecondBlob = false
    while (true) {
        offset++
        decoded[count++] = decrypt(key, toXorChars(blob.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < length) {
            segmentLength = blob[offset].code
            continue
        }
        // When the first blob ends, the loop reloads blob, length, the starting segment length and
        // the key for the second blob and runs again. The flag stops the loop after the second
        // blob ends.
        if (onSecondBlob) {
            break
        }
        blob = ""
        length = blob.length
        segmentLength = 9
        offset = -1
        key = 118
        onSecondBlob = true
    }

    @Suppress("UNCHECKED_CAST")
    val names = decoded as Array<String>
    val result: File
    result = if (CurrentPlatform.isMac) {
        // The nesting order is names[2], names[0], names[3], names[1], not table order, so
        // reordering the table entries changes the path.
        val dir1 = FileUtils.resolveFile(AppDirs.homeDir, names[2])
        val dir2 = FileUtils.resolveFile(dir1, names[0])
        val dir3 = FileUtils.resolveFile(dir2, names[3])
        FileUtils.resolveFile(dir3, names[1])
    } else {
        FileUtils.resolveFile(AppDirs.cacheDir, names[4])
    }
    result
}

private fun toXorChars(segment: String): CharArray {
    val chars = segment.toCharArray()
    // Only one-character segments get this extra XOR before decrypt runs.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 55).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    var index = 0

    while (true) {
        if (chars.size <= index) {
            return String(chars).intern()
        }

        val mask = key xor (
            when (index % 7) {
                0 -> 120
                1 -> 102
                2 -> 104
                3 -> 23
                4 -> 31
                5 -> 19
                else -> 55
            }
        )
        chars[index] = (chars[index].code xor mask).toChar()
        ++index
    }
}
