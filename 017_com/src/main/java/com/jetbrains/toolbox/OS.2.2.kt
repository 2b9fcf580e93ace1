/*
 * Builds two string tables when the file loads by XOR-decoding length-prefixed segments. It then
 * uses them to find a Linux release file and pull a distribution name and version out of it with
 * regexes, and to expand environment-variable references in paths. The distro lookup runs once,
 * lazily, and falls back to LinuxDistro.unknown. Path expansion runs two regex passes in a row;
 * each match resolves from the process environment, then from home-relative defaults, and
 * otherwise keeps its matched text. Every lookup indexes the decoded tables, so table order and
 * size must agree with those indices.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// Encoded string table made of two blocks of length-prefixed segments
@Suppress("UNCHECKED_CAST")
private val osStrings: Array<String> = run {
    // The capacity must cover every segment in both blocks: an extra segment throws
    // ArrayIndexOutOfBoundsException, and too few leaves nulls that the unchecked cast at the end
    // lets through.
    val result = arrayOfNulls<String>(14)
    var count = 0
    var blob = ""
    var segmentLength = 21
    var key = 74
    var position = -1
    var secondBlock = false
    // Each pass skips the length char, decodes the next segmentLength chars, and then reads the
    // following char's code as the next length. When the first blob runs out, the second block
    // starts with its own key and first length; running out again ends the loop.
    while (true) {
        position++
        result[count++] = decodeOsSegment(key, toOsSegmentChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < blob.length) {
            segmentLength = blob[position].code
            continue
        }
        if (secondBlock) {
            break
        }
        secondBlock = true
        blob = ""
        segmentLength = 4
        key = 68
        position = -1
    }
    result as Array<String>
}

// Encoded string table for the release file lookup, made of two blocks of length-prefixed segments
@Suppress("UNCHECKED_CAST")
private val releaseStrings: Array<String> = run {
    // The capacity covers the segments of both blocks; linuxOsReleaseInfo reads indices up to 12.
    val result = arrayOfNulls<String>(13)
    var count = 0
    var blob = ""
    var segmentLength = 7
    var key = 91
    var position = -1
    var secondBlock = false
    while (true) {
        position++
        result[count++] = decodeReleaseSegment(key, toReleaseSegmentChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < blob.length) {
            segmentLength = blob[position].code
            continue
        }
        if (secondBlock) {
            break
        }
        secondBlock = true
        blob = ""
        segmentLength = ' '.code
        key = 35
        position = -1
    }
    result as Array<String>
}

@JvmField
val versionRegex: String = osStrings[4]

/**
 * The lazy delegate computes this once, on first access, and caches the result.
 */
val linuxOsReleaseInfo: LinuxDistro by lazy {
    val remoteFeedItems = OS.remoteFeedItems()
    val candidates = arrayOf(
        releaseStrings[2] to LinuxDistro(releaseStrings[10], releaseStrings[7]),
        releaseStrings[12] to LinuxDistro(releaseStrings[3], releaseStrings[8]),
        releaseStrings[6] to LinuxDistro(releaseStrings[4], releaseStrings[9])
    )

    // Candidates are tried in order, and the first existing file that reads and matches without
    // error supplies the result.
    for ((path, release) in candidates) {
        val f = File(path)
        if (f.exists()) {
            // Any failure while reading or matching, including an invalid pattern, is swallowed
            // and the scan continues.
            try {
                val text = f.readText()
                val nameMatch = Regex(release.name).find(text)
                // No name match gives releaseStrings[0], while a match without group 1 gives
                // releaseStrings[1].
                val matchedName = if (nameMatch == null) {
                    releaseStrings[0]
                } else {
                    nameMatch.groupValues.getOrNull(1) ?: releaseStrings[1]
                }
                val matchedVersion = Regex(release.version).find(text)?.groupValues?.getOrNull(1) ?: ""
                Logger.info(releaseStrings[11] + path + releaseStrings[5] + matchedName + " " + matchedVersion)
                return@lazy LinuxDistro(matchedName, matchedVersion)
            } catch (t: Throwable) {
            }
        }
        // Stops scanning the remaining candidates when no feed items are available
        if (remoteFeedItems == null) {
            break
        }
    }
    // Reached when no candidate succeeds, or after the first candidate when remoteFeedItems is
    // null.
    LinuxDistro.unknown
}

/** Expand environment variables */
fun expandEnvironmentVariables(path: String): String {
    // The second pass runs on the first pass's output, so text substituted by the first pass can
    // be expanded again.
    val withPrefixedVars = Regex(osStrings[10])
        .replace(path) { resolveEnvironmentVariable(it.groupValues[1], it.value) }
    return Regex(osStrings[8])
        .replace(withPrefixedVars) { resolveEnvironmentVariable(it.groupValues[1], it.value) }
}

private fun resolveEnvironmentVariable(variableName: String, fallbackValue: String): String {
    if (OS.isWindows() && variableName == osStrings[9]) return System.getenv(osStrings[2])
    // Returning fallbackValue, the whole matched text, leaves unresolved references unchanged.
    return System.getenv(variableName) ?: defaultEnvironmentVariableValue(variableName) ?: fallbackValue
}

private fun defaultEnvironmentVariableValue(variableName: String): String? {
    // Absolute path of the given child of the user home.
    fun rootPathUnder(commands: String) = StandardPaths.home.div(commands).absolutePath
    return when (variableName) {
        osStrings[1] -> rootPathUnder(osStrings[6])
        osStrings[3] -> StandardPaths.home.div(osStrings[7]).div(osStrings[5]).absolutePath
        osStrings[13] -> rootPathUnder(osStrings[11])
        else -> null
    }
}

private fun toOsSegmentChars(segment: String): CharArray {
    val chars = segment.toCharArray()
    // Only a one-char segment is pre-XORed with 0x2d; longer segments pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
}

private fun decodeOsSegment(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt repeats every 7 indices, and each char is XORed with key xor salt; for example,
        // key 74 at index 7 uses salt 73, giving mask 3.
        val salt = when (index % 7) {
            0 -> 73
            1 -> 84
            2 -> 52
            3 -> 43
            4 -> 52
            5 -> 73
            else -> 45
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

private fun toReleaseSegmentChars(segment: String): CharArray {
    val chars = segment.toCharArray()
    // Only a one-char segment is pre-XORed with 0x4f.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
    }
    return chars
}

private fun decodeReleaseSegment(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Same scheme with different salts; key 91 at index 0 gives mask 91 xor 84 = 15.
        val salt = when (index % 7) {
            0 -> 84
            1 -> 24
            2 -> 28
            3 -> 43
            4 -> 123
            5 -> 38
            else -> 79
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
