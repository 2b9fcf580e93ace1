/*
 * Provides file, path, size, JSON and string helpers, with digests and settings created on first
 * use. The message texts, patterns and unit labels come from the table j, which decodeStringTable
 * fills at load before the other top-level values here are built, because they read j. A move
 * tries a rename, then a native move on Windows, then copyRecursively plus delete; copyRecursively
 * itself falls back to the standard library copy. Executable fingerprints are cached per File in a
 * concurrent map, and nothing in this file removes entries.
 */
@file:JvmName("FileUtils")

package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.oB
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

// String table, decoded when the file is loaded
private val j: Array<String> = decodeStringTable()

/**
 * The pattern gets the j[24] part only on Windows and ends with '$', so a match found by
 * containsMatchIn must reach the end of the name.
 */
private val fileNamePattern = Regex(j[64] + OperatingSystem.current.isWindows.let {
    if (it) {
        j[24]
    } else {
        ""
    }
} + '$')
private val separatorPattern = Regex(j[9])
private val commentPattern = Regex(j[50])
/**
 * Built once and bound to the system default zone, so every formatted instant shows local time.
 */
private val dateFormatter = DateTimeFormatter.ofPattern(j[107]).withZone(ZoneId.systemDefault())
private val hashCache = ConcurrentHashMap<File, String>()
/**
 * ProductVersionFinder.settings is read on the first access of settings, not when this file loads.
 */
private val settingsLazy = lazy { ProductVersionFinder.settings }
/**
 * Each DigestProvider is a property delegate named from the table, so its MessageDigest is
 * obtained through the primaryDigest and secondaryDigest properties.
 */
private val primaryDigestLazy: DigestProvider =
    DigestProvider(j[13])
private val secondaryDigestLazy: DigestProvider =
    DigestProvider(j[44])

val settings by settingsLazy

val primaryDigest: MessageDigest by primaryDigestLazy

val secondaryDigest: MessageDigest by secondaryDigestLazy

fun digest(data: ByteArray): ByteArray {
    // MessageDigest.digest(data) updates, completes and resets in one call, so no input carries
    // over to the next call.
    return primaryDigest.digest(data)
}

fun File.isNonEmptyDirectory(): Boolean {
    // The stream is closed by use and only its first entry is read, so the cost does not grow with
    // directory size. A plain file or a missing path gives false.
    return isDirectory && Files.newDirectoryStream(toPath()).use { it.iterator().hasNext() }
}

fun getDateFormatter(): DateTimeFormatter {
    return dateFormatter
}

fun findFeedById(localDetectedFeed: List<ToolboxItem>, vsId: String): ToolboxItem? {
    // singleOrNull returns null both when no item has the id and when several do, so duplicates
    // look the same as a missing id.
    return localDetectedFeed.singleOrNull { it.id == vsId }
}

fun copyLastModified(fromFile: File, toFile: File) {
    // Only negative timestamps are skipped. The Boolean from setLastModified is ignored.
    fromFile.lastModified().takeIf { it >= 0L }?.let { lastModified ->
        toFile.setLastModified(lastModified)
    }
}

fun copyRecursively(sourcePath: File, targetPath: File, preserveLastModified: Boolean = false) {
    try {
        if (sourcePath.isDirectory && !targetPath.exists()) {
            targetPath.mkdirs()
        }

        // walkTopDown visits each directory before its contents, so a file's parent already exists
        // when it is copied. The root maps to an empty relative path and so to targetPath; for a
        // single-file source this copies the file straight onto targetPath.
        sourcePath.walkTopDown().forEach { file ->
            val relativePath = file.toRelativeString(sourcePath)
            val targetFile = targetPath.resolveChild(relativePath)
            if (file.isDirectory) {
                targetFile.mkdirs()
            } else {
                // Without REPLACE_EXISTING an existing target throws, which sends control to the
                // fallback. NOFOLLOW_LINKS copies a symlink as a link.
                Files.copy(
                    file.toPath(),
                    targetFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS
                )
            }
        }

        // Only the root is touched here; COPY_ATTRIBUTES already carries timestamps for copied
        // files, while created subdirectories keep the current time.
        if (preserveLastModified) {
            copyLastModified(sourcePath, targetPath)
        }
    } catch (e: Throwable) {
        Logger.error(e, "${j[14]}$sourcePath${j[65]}$targetPath${j[67]}${e.message}${j[76]}")
        // Exceptions from this fallback are not caught here and reach the caller; moveFile wraps
        // them.
        sourcePath.copyRecursively(targetPath)
    }
}

fun directorySize(directory: File): Long {
    var size = 0L
    // Only visitFile adds to the total, so directory entries themselves count nothing. The default
    // visitFileFailed rethrows, so an unreadable file aborts the walk.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun formatSize(bytes: Long, precision: Int = 0): String {
    return formatBytes(bytes.toDouble(), precision, true)
}

/**
 * Each pass divides by 1024 until the value drops below 1024. For example, 1536.0 fails the first
 * unit, becomes 1.5, and is printed with j[17]. When withSpace is false every unit is empty, so
 * only the number appears. Values still too large after four divisions reach the final return.
 */
fun formatBytes(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var value = volume
    val units = if (withSpace) listOf(
        j[85],
        j[17],
        j[70],
        j[101]
    ) else listOf("", "", "", "")
    for (unit in units) {
        if (value < 1024) {
            return String.format("${j[22]}${precision}f", value) + unit
        }
        value /= 1024
    }
    return String.format("${j[37]}${precision}f", value) + if (withSpace) j[2] else ""
}

fun isValidFileName(filename: String): Boolean {
    // The name must be non-empty, at most 140 characters, and match the anchored pattern.
    return filename.isNotEmpty() && filename.length <= 140 && fileNamePattern.containsMatchIn(filename)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) {
        return
    }
    if (OperatingSystem.current.isWindows) {
        // Flag 1 is MOVEFILE_REPLACE_EXISTING, so an existing target is overwritten. On failure
        // the error is logged and the copy path is still tried.
        if (Kernel32.INSTANCE.MoveFileEx(
                sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1L)
            )
        ) {
            return
        }
        Logger.c("${j[97]}$sourcePath${j[53]}$targetPath${j[102]}${oB.a()}")
    }

    if (!copyAsLastAttempt) {
        // When the copy step is disabled, a failed rename or native move ends here with an
        // exception.
        throw Exception("${j[19]}$sourcePath${j[65]}$targetPath")
    }

    try {
        // The source is deleted only after the copy returns without throwing. Any failure,
        // including one from copyRecursively's fallback, is rethrown with both paths and the
        // cause.
        copyRecursively(sourcePath, targetPath, true)
        sourcePath.deleteRecursively()
    } catch (e: Throwable) {
        throw Exception("${j[87]}$sourcePath${j[65]}$targetPath${j[67]}${e.message}", e)
    }
}

fun resolveWithinRoot(rootDirectory: File, relativePath: String): File {
    if (relativePath.contains(j[33]) || relativePath.contains("")) {
        throw IllegalStateException("${j[86]}$relativePath")
    } else if (File(relativePath).isAbsolute) {
        throw IllegalStateException("${j[99]}$relativePath")
    } else {
        // canonicalPath resolves ".." segments and symlinks before the prefix test, so an escape
        // through either is measured against the root's own canonical path. On Windows the
        // comparison ignores case.
        val canonicalPath = File(rootDirectory, relativePath).canonicalPath
        if (!canonicalPath.startsWith(rootDirectory.canonicalPath, OperatingSystem.current.isWindows)) {
            throw IllegalStateException("${j[16]}$canonicalPath${j[42]}${rootDirectory.path}'")
        } else {
            return File(canonicalPath)
        }
    }
}

fun findSingleFile(directory: File): File {
    // listFiles returns null when the path is not a readable directory, and that case is reported
    // separately from finding no match.
    val files = directory.listFiles(VersionDirectoryFilter)
        ?: throw IllegalStateException("${j[4]}$directory${j[83]}")
    if (files.isEmpty()) {
        throw IllegalStateException("${j[45]}$directory'")
    } else if (files.size > 1) {
        // When more than one entry matches, the message lists every matching name, so the
        // ambiguity can be seen in the log.
        throw IllegalStateException(
            "${j[27]}$directory${j[103]}${files.joinToString<File> { f ->
                f.name
            }}"
        )
    } else {
        return files.first()
    }
}

fun deleteRecursively(path: File) {
    path.deleteRecursively()
}

fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    val inputStream = ByteArrayInputStream(buf)
    // use closes the stream even when parsing throws. contextMoniker does not take part in the
    // parse.
    inputStream.use {
        return JsonParser.instance.readJsonObject(inputStream)
    }
}

fun toJsonString(json: JsonObject): String {
    return JsonParser.instance.toJsonString(json)
}

fun readProperties(file: File): Map<String, String> {
    val result = mutableMapOf<String, String>()
    // A missing file gives an empty map.
    if (file.exists()) {
        for (line in file.readLines()) {
            if (line.startsWith("") || line.isEmpty()) {
                continue
            }
            // A fully matching line ends the read, unless it is the accepted one
            if (commentPattern.matchEntire(line) != null) {
                if (line == j[32]) {
                    continue
                }
                break
            }
            // With limit 2 there are at most two parts. A line that does not yield exactly two is
            // logged and skipped, and a later duplicate key overwrites the earlier one.
            val parts = line.split(*charArrayOf(), limit = 2)
            if (parts.size != 2) {
                Logger.b("${j[58]}$file${j[91]}$line")
                continue
            }
            result[parts[0]] = parts[1]
        }
    }
    return result
}

fun toRelativePath(path: String): String {
    // The first token is replaced by the canonical user home and two others are removed before the
    // path is canonicalized.
    return path.replace(j[93], AppHolder.instance.userHome.canonicalPath)
        .replace(j[96], "")
        .replace(j[51], "")
        .let(::File)
        .run(::canonicalRelativePath)
}

fun canonicalRelativePath(file: File): String {
    val canonicalPath = file.canonicalPath
    return if (!OperatingSystem.current.isWindows) {
        // replace removes every occurrence of the home path, so a path under home keeps its
        // leading separator. Windows returns the full canonical path.
        canonicalPath.replace(AppHolder.instance.userHome.canonicalPath, "")
    } else canonicalPath
}

fun getExecutableFingerprint(exePath: File): String {
    // A return of "" inside the lambda leaves the function without storing anything, so a missing
    // icon or an error is retried on the next call. For a ConcurrentMap, getOrPut may run the
    // lambda more than once under contention.
    return hashCache.getOrPut(exePath) {
        val iconData = try {
            Encoder.instance.getLargestIconData(exePath) ?: return ""
        } catch (e: Throwable) {
            Logger.c(e, "${j[78]}$exePath")
            return ""
        }
        val extension = if (Encoder.instance.isPng(iconData)) j[47] else j[55]
        "${j[6]}$extension${j[0]}${Base64.getEncoder().encodeToString(iconData)}"
    }
}

fun getUrlProtocol(remoteUrl: String): String? {
    // Prefixes are tested in order and the first match wins; if none match the result is null.
    return when {
        remoteUrl.startsWith(j[46]) -> j[98]
        remoteUrl.startsWith(j[31]) -> j[104]
        remoteUrl.startsWith(j[30]) -> j[63]
        remoteUrl.startsWith(j[106]) -> j[48]
        else -> null
    }
}

fun sanitizeIdentifier(string: String): String {
    return if (string.isEmpty()) {
        ""
    } else {
        // Truncation to 90 characters comes after replacement and trimming, so the limit applies
        // to the final text.
        string.replace(separatorPattern, "")
            .trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .take(90)
    }
}

fun ByteArray?.bytesToString(): String {
    // A null receiver gives ""; otherwise every byte's byteToHex text is joined with no separator.
    return this?.joinToString("", transform = ByteHexConverter.INSTANCE::byteToHex) ?: ""
}

fun <T> List<T>.sameElements(other: List<T>): Boolean {
    // The size check is needed because zip stops at the shorter list. Elements are compared
    // pairwise, in order, with equals.
    return size == other.size && zip(other).all { (first, second) -> first == second }
}

fun URI.parseQueryParams(): Map<String, String> {
    // A URI without a raw query gives an empty map. Only splits with exactly two parts are kept,
    // each URL-decoded as UTF-8, and associate keeps the last value of a repeated key.
    val query = this.query ?: return emptyMap()
    val splits = query.split("").map {
        val split = it.split("")
        split.map { key ->
            URLDecoder.decode(key, Charsets.UTF_8)
        }
    }
    return splits.filter { it.size == 2 }.associate {
        it.first() to it.last()
    }
}

fun replaceSeparators(path: String): String {
    // Both patterns are compiled on every call, and the second runs on the output of the first, so
    // their order matters.
    val firstPattern = Regex(j[69])
    val replaced = firstPattern.replace(path, MappedString.INSTANCE)
    val secondPattern = Regex(j[88])
    return secondPattern.replace(replaced, EmailTemplate.INSTANCE)
}

private fun resolveEnvOverride(name: String, defaultValue: String): String {
    return if (OperatingSystem.current.isWindows && name == j[57]) {
        System.getenv(j[66])
    } else {
        // The environment variable takes precedence, then the per-name location under user home,
        // then defaultValue.
        System.getenv(name) ?: defaultLocation(name) ?: defaultValue
    }
}

private fun defaultLocation(name: String): String? {
    // Only three names have a location under user home; the result is absolute but not canonical,
    // and any other name gives null.
    return when (name) {
        j[35] -> AppHolder.instance.userHome.resolveChild(j[40])
        j[80] -> AppHolder.instance.userHome.resolveChild(j[72]).resolveChild(j[26])
        j[54] -> AppHolder.instance.userHome.resolveChild(j[20])
        else -> null
    }?.absolutePath
}

fun File.resolveChild(path: String): File {
    return File(this, path)
}

private fun decodeStringTable(): Array<String> {
    // The unchecked cast assumes both segments together fill all 109 slots. The second segment
    // starts at the index where the first one stopped.
    val table = arrayOfNulls<String>(109)
    val count = decodeSegment("", 72, 8, table, 0)
    decodeSegment("", 12, 27, table, count)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

// Each entry after the first is prefixed by a char holding its length
private fun decodeSegment(blob: String, key: Int, firstLength: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = 0
    while (true) {
        // For example, with firstLength 3 and a six-char blob whose fourth char has code 2,
        // entries come from positions 0–2 and 4–5. Position 6 then reaches the end, and the method
        // returns start plus 2.
        table[count++] = decode(key, unmask(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) {
            return count
        }
        length = blob[position].code
        position++
    }
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char entry has its char XORed with 0x2c; longer entries pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 20
            1 -> 89
            2 -> 63
            3 -> 97
            4 -> 25
            5 -> 60
            else -> 44
        }
        // Each char is XORed with key xor a mask that cycles by index mod 7. For key 72 at index 1
        // that is 72 xor 89 = 17.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern makes equal table entries share one String instance.
    return String(chars).intern()
}
