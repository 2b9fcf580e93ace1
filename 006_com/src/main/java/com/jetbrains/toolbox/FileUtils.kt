/*
 * Top-level helpers for config files and item paths, all reading one 13-slot string table. The
 * table is filled while platformSpecificName initialises, so every function here depends on that
 * property's initialiser running first; it does, because strings is declared above it. The table
 * also supplies the suffixes that resolveCanonicalPath checks and the name suffixes of the staging
 * and staged files.
 */
package com.jetbrains.toolbox

import java.io.File

// XOR-decodes an obfuscated string literal with a key and a position-dependent mask
private fun decrypt(key: Int, value: CharArray): String {
    for (i in value.indices) {
        val mask = when (i % 7) {
            0 -> 49
            1 -> 66
            2 -> 40
            3 -> 89
            4 -> 105
            5 -> 118
            else -> 123
        }
        value[i] = (value[i].code xor (key xor mask)).toChar()
    }
    return String(value).intern()
}

private fun decodeChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 123).toChar()
    }
    return chars
}
private val strings: Array<String> = Array(13) { i -> "" };

val platformSpecificName: String = run {
    var index = 0
    var startIndex = -1;
    var key = 11

    while (true) {
        var encodedString1 = "".substring(++startIndex, startIndex + key);
        encodedString1 = decrypt(72, decodeChars(encodedString1)).also { strings[index++] = it }
        startIndex += key
        if (startIndex >= "".length) break
        key = "".get(startIndex).code
    }

    // The second pass keeps index, so its chunks go into the slots after those of the first pass,
    // using decrypt key 62 and initial length 25.
    startIndex = -1
    key = 25

    while (true) {
        var encodedString1 = "".substring(++startIndex, startIndex + key);
        encodedString1 = decrypt(62, decodeChars(encodedString1)).also { strings[index++] = it }
        startIndex += key
        if (startIndex >= "".length) break
        key = "".get(startIndex).code
    }
    // The result is strings[9], then strings[2] on Windows only, then strings[0].
    StringBuilder().append(strings[9]).append(if (SystemInfo.isWindows()) strings[2] else "").append(strings[0])
        .toString()
}

fun useFile(file: File, p: (ConfigFile) -> Unit) {
    // The file is loaded, changed by p, and saved back to the same file; if p throws, save is not
    // reached.
    val ik1 = ConfigFile.load(file)
    p(ik1)
    ik1.save(file)
}

fun resolveCanonicalPath(configPath: String?, systemPath: String?): String {

    // A null or blank argument on either side gives "" instead of a path.
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""

    val cws = configPath.normalizePath()
    val cid = systemPath.normalizePath()

    val commonPrefix = cws.commonPrefixWith(cid)

    // Both paths must be the shared prefix plus a fixed suffix; for example, configPath
    // P+strings[1] and systemPath P+strings[5] give the canonical form of P, and any other pair
    // gives "".
    if (cws != commonPrefix + strings[1]) return ""
    if (cid != commonPrefix + strings[5]) return ""

    return File(commonPrefix.trimEnd(*charArrayOf())).canonicalPath
}

private fun BaseImageFeedItem.buildStagingFile(): File {
    val destinationFile = targetFile()
    val destinationParent = destinationFile.parentFile
    // The staging file sits next to the target file, named after it with strings[4] appended.
    return destinationParent.resolveChild("${destinationFile.name}" + strings[4])
}

/**
 * The file is recomputed on every read, so it follows any change to targetFile().
 */
val BaseImageFeedItem.stagingFile: File
    get() = buildStagingFile()

val BaseImageFeedItem.stagedFile: File
    get() = targetFile().let {
        val destinationParent = it.parentFile
        // Like stagingFile, but the appended name suffix is strings[6].
        destinationParent.resolveChild("${it.name}" + strings[6])
    }
