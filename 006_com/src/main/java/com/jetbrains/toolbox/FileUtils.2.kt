/*
 * Provides file-system, size-formatting, path-checking, environment, icon and hashing helpers as
 * top-level functions. Every literal message, pattern, unit label and prefix is read by index from
 * a string table that is built once when the file loads. moveFile tries a rename first and can
 * fall back to copyTree, which walks the source tree and then calls copyLastModified on the root.
 * The icon cache and the base directory setting are the only mutable state shared between calls.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.oi
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilenameFilter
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

/**
 * Top-level properties initialize in declaration order, so this table must stay above every
 * property that indexes it, or those properties would see it uninitialized.
 */
private val stringTable: Array<String> = buildStringTable()

/**
 * Built once with the system default zone, so a formatted Instant shows local wall-clock time;
 * DateTimeFormatter is immutable and can be shared between threads.
 */
private val timestampFormatter = DateTimeFormatter.ofPattern(stringTable[27]).withZone(ZoneId.systemDefault())

fun getTimestampFormatter(): DateTimeFormatter {
    return timestampFormatter
}

fun File.resolveChild(path: String): File {
    return File(this, path)
}

/**
 * Only asks the directory stream for a first entry, so a large directory is never listed in full;
 * use closes the stream. Missing paths and plain files return false.
 */
fun File.isNonEmptyDirectory(): Boolean {
    if (!isDirectory) {
        return false
    }
    return Files.newDirectoryStream(toPath()).use { it.iterator().hasNext() }
}

/**
 * Returns a match only when exactly one entry has this channel: v marks the first hit, and a
 * second hit returns null. For example, channels [a, b, a] with vsId a give null, while [a, b]
 * give the first entry.
 */
fun findFeedById(localDetectedFeed: List<DetectedItem>, vsId: String) : DetectedItem? {
    var vs : DetectedItem? = null
    var v = 0
    for (it in localDetectedFeed) {
        if (it.getChannel() == vsId) {
            if (v == 0) {
                vs = it
                v = 1
            } else return null
        }
    }
    if (v == 0) return null
    return vs
}

fun copyLastModified(fromFile: File, toFile: File) {
    val lastModified = fromFile.lastModified()
    // Negative values are skipped because File.setLastModified throws IllegalArgumentException for
    // them.
    if (lastModified >= 0) {
        toFile.setLastModified(lastModified)
    }
}

/**
 * walk() is top-down, so each directory is created before the files under it. Files are copied
 * with their attributes, and links are copied as links. On any Throwable the error is logged and
 * the whole tree is copied again by copyRecursively; if that also fails, its exception reaches the
 * caller.
 */
fun copyTree(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = false) {
    try {
        if (sourcePath.isDirectory && !targetPath.exists()) {
            // create the destination folder first
            targetPath.mkdirs()
        }

        sourcePath.walk().forEach { file ->
            val targetFile = targetPath.resolveChild(file.toRelativeString(sourcePath))
            if (!file.isDirectory) {
                Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            } else {
                targetFile.mkdirs()
            }

        }
        // Only the root timestamp is handled here; copied files keep theirs through
        // COPY_ATTRIBUTES.
        if (copyAsLastAttempt) {
            copyLastModified(sourcePath, targetPath)
        }
    } catch (e: Throwable) {
        Logger.error(e, "${stringTable[68]}$sourcePath${stringTable[91]}$targetPath${stringTable[2]}${e.message}${stringTable[51]}")
        sourcePath.copyRecursively(targetPath)
    }
}

fun directorySize(directory: File): Long {
    var size = 0L
    // Adds the size of every visited file into a captured variable; directories add nothing.
    // SimpleFileVisitor rethrows visit failures, so one unreadable entry aborts the sum with an
    // IOException.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun formatBytes(bytes: Long, precision: Int = 0): String {
    return formatVolume(bytes.toDouble(), precision)
}

fun formatVolume(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    val filesizeUnits = if (withSpace) {
        listOf(stringTable[63], stringTable[54], stringTable[12], stringTable[55])
    } else {
        listOf("", "", "", "")
    }
    var prev = volume

    // The value is checked before each division. For 1536 with precision 1, the first pass divides
    // to 1.5, and the second pass formats it with the second label. Values that pass all four
    // labels fall through to the separate format below.
    for (current in filesizeUnits) {
        if (prev < 1024) {
            // The format is a table prefix followed by the precision digits and "f", so a
            // precision of 0 prints no decimals.
            val formatString = stringTable[38] + precision + "f"
            return String.format(formatString, prev) + current
        }
        prev /= 1024
    }
    val formatString = stringTable[14] + precision + "f"
    return String.format(formatString, prev) + if (withSpace) {
        stringTable[95]
    } else {
        ""

    }
}

/**
 * The pattern is picked once, at load time, from the platform check; matches() already requires
 * the whole name to match.
 */
private val validNamePattern : Regex = if (Capabilities.isMac()) {
    Regex(stringTable[7] + stringTable[11] + "$")
} else {
    Regex(stringTable[7] + "$")
}

private val unsafeCharPattern: Regex = Regex(stringTable[69])

private val sectionHeaderPattern: Regex = Regex(stringTable[94])

fun isValidFileName(filename: String): Boolean {
    // Empty names and names longer than 140 characters are rejected before the regex runs.
    if (filename.isEmpty()) return false
    if (filename.length > 140) return false
    return validNamePattern.matches(filename)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    // When the rename fails and copyAsLastAttempt is set, the tree is copied with the root
    // timestamp and then the source is deleted. Any failure in that pair is wrapped in one
    // Exception that names both paths. Without the flag, a failed rename throws at once.
    if (!sourcePath.renameTo(targetPath)) {
        if (Capabilities.isMac()) {
            if (Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1L))) {
                return  // all is ok
            }
            Logger.c("${stringTable[80]}$sourcePath${stringTable[3]}$targetPath${stringTable[71]}${oi.a()}")
        }
        if (copyAsLastAttempt) {
            try {
                copyTree(sourcePath, targetPath, true)
                // Runs only after copyTree returns, so a copy that throws leaves the source in
                // place.
                sourcePath.deleteRecursively()
            } catch (ex: Throwable) {
                throw Exception("${stringTable[58]}$sourcePath${stringTable[91]}$targetPath${stringTable[2]}${ex.message}", ex)
            }
        } else {
            throw Exception("${stringTable[86]}$sourcePath${stringTable[91]}$targetPath")
        }
    }
}

fun resolveWithinRoot(rootDirectory: File, relativePath: String): File {
    if (relativePath.contains(stringTable[1]) || relativePath.contains("")) {
        throw IllegalStateException(stringTable[73] + relativePath)
    }

    if (File(relativePath).isAbsolute) {
        throw IllegalStateException(stringTable[15] + relativePath)
    }

    // Canonicalizing both paths resolves ".." and symlinks, so a relative path that climbs out of
    // the root fails the prefix test below. The platform flag selects a case-insensitive
    // comparison.
    val needle = File(rootDirectory, relativePath).canonicalPath
    val haystack = rootDirectory.canonicalPath

    if (!needle.startsWith(haystack, Capabilities.isMac())) {
        throw IllegalStateException("${stringTable[78]}$needle${stringTable[105]}${rootDirectory.path}'")
    }
    return File(needle)
}

fun findSingleFile(directory: File): File {
    // Names starting with a dot are ignored. listFiles returns null when the path is not a
    // listable directory, which is reported separately from zero or several entries.
    val files: Array<out File>? = directory.listFiles(FilenameFilter { _, name -> !name.startsWith(".") })
    if (files != null) {
        when (files.size) {
            0 -> throw IllegalStateException("${stringTable[23]}$directory'")
            1 -> return files.single()
            else -> throw IllegalStateException("${stringTable[100]}$directory${stringTable[5]}${files.joinToString { it.name }}")
        }
    } else {
        throw IllegalStateException("${stringTable[93]}$directory${stringTable[104]}")
    }
}

fun deletePath(path: File) {
    path.deleteRecursively()
}

fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    // use closes the stream even when parsing throws.
    return ByteArrayInputStream(buf).use {
        return JsonParser.parseStream(it)
    }
}

fun toJsonString(json: JsonObject): String {
    return JsonParser.toJsonString(json)
}

fun readProperties(file: File): Map<String, String> {
    // A LinkedHashMap keeps the file's line order; a repeated key takes the later value but keeps
    // its first position. A missing file yields an empty map.
    val props = LinkedHashMap<String, String>()
    if (file.exists()) {
        for (line in file.readLines()) {
            if (line.startsWith("")) continue
            if (line.isEmpty()) continue
            // One specific header is skipped. Any other header stops reading, so only the keys
            // above it are returned.
            if (sectionHeaderPattern.matchEntire(line) != null) {
                if (line == stringTable[46]) continue
                // any other section header ends parsing
                return props
            }
            val parts = line.split(*charArrayOf(), limit = 2)
            if (parts.size != 2) {
                Logger.b("${stringTable[37]}$file${stringTable[99]}$line")
                continue
            }
            props[parts[0]] = parts[1]
        }
    }
    return props
}

fun sanitizeName(string: String): String {
    if (string.isEmpty()) return ""
    // After the unsafe characters are removed and the ends trimmed, only the first 90 characters
    // are kept.
    return unsafeCharPattern.replace(string, "")
        .trimStart(*charArrayOf())
        .trimEnd(*charArrayOf())
        .take(90)
}

fun ByteArray?.bytesToString(): String {
    // Formatter turns a negative Byte into its unsigned value, so [0x0a, -1] gives "0aff". A null
    // receiver gives an empty string.
    return this?.joinToString("") { "%02x".format(it) } ?: ""

}

fun <T> List<T>.listsEqual(other: List<T>): Boolean {
    // Sizes are compared first because zip stops at the shorter list, which would otherwise let a
    // prefix count as equal.
    if (size != other.size) return false
    for (v in zip(other)) {
        if (v.first != v.second) return false
    }
    return true
}

fun URI.parseQuery(): Map<String, String> {
    // A URI without a query gives an empty map. Only pieces that split into exactly two decoded
    // parts are kept, and associate keeps the last value of a repeated key.
    val query = this.query ?: return emptyMap()

    val params = query.split("")
        .mapNotNull { pair ->
            val parts = pair.split("")
                .map { URLDecoder.decode(it, Charsets.UTF_8) }

            if (parts.size == 2) parts else null
        }
        .associate { it[0] to it[1] }

    return params
}

fun replaceInvalidChars(path: String): String {
    // The second pattern runs on the output of the first; every match of either pattern becomes an
    // underscore.
    val sub = Regex(stringTable[44]).replace(path) { "_" }
    return Regex(stringTable[0]).replace(sub) { "_" }
}

fun normalizeAppPath(s: String): String {
    val appRelativePart = stringTable[22]
    val applicationsPath = HomePaths.getHome().canonicalPath
    val normalizedAppPath = s.replace(appRelativePart, applicationsPath)
    // Two further table fragments are stripped before the path is reduced by relativeToHome.
    return relativeToHome(File(normalizedAppPath.replace(stringTable[101], "").replace(stringTable[98], "")))
}

/**
 * Canonicalizing makes the home prefix comparable. replace removes every occurrence of the home
 * path, not just a leading one. Under the platform flag the full canonical path is returned
 * unchanged.
 */
fun relativeToHome(file: File): String {
    val canonicalPath = file.canonicalPath
    if (Capabilities.isMac()) return canonicalPath
    val homeCanonicalPath = HomePaths.getHome().canonicalPath
    return canonicalPath.replace(homeCanonicalPath, "")
}

private val hashCache = ConcurrentHashMap<File, String>()

fun exeToDataUri(exePath: File): String {
    // getOrPut is inline, so each return "" leaves exeToDataUri without storing anything, and the
    // next call tries again. Results that succeed stay cached for the life of the process. Two
    // threads can still compute the same key at once, because the check and the insert are
    // separate steps.
    return hashCache.getOrPut(exePath) {
        val bytes = try {
            WindowsShell.extractIconBytes(exePath) ?: return ""
        } catch (e: Throwable) {
            Logger.c(e, "${stringTable[103]}$exePath")
            return ""
        }
        // The MIME label depends on whether the icon bytes are PNG. It is placed between the table
        // prefix and separator, ahead of the Base64 payload.
        val mimeType = if (WindowsShell.isPngImage(bytes)) stringTable[72] else stringTable[13]
        "${stringTable[41]}$mimeType${stringTable[50]}${Base64.getEncoder().encodeToString(bytes)}"
    }
}

fun getRemoteScheme(remoteUrl: String): String? {
    // Prefixes are tested in order and the first match wins, so the order matters if one prefix
    // begins another. Unrecognized URLs give null.
    return when {
        remoteUrl.startsWith(stringTable[31]) -> stringTable[57]
        remoteUrl.startsWith(stringTable[92]) -> stringTable[76]
        remoteUrl.startsWith(stringTable[87]) -> stringTable[96]
        remoteUrl.startsWith(stringTable[77]) -> stringTable[18]
        else -> null
    }
}

/**
 * Created on first access; the default lazy mode is synchronized, so only one instance is ever
 * built.
 */
val environmentPaths: EnvironmentPaths by lazy { EnvironmentPaths() }

fun getEnvOrDefault(name: String, defaultValue: String): String {
    return lookupEnv(name, defaultValue)
}

private fun lookupEnv(name: String, defaultValue: String): String {
    // Under the platform flag, one name is answered from a different environment variable and
    // returned directly. Otherwise the real environment is tried first, then a home-based default
    // for known names, then defaultValue.
    if (Capabilities.isMac()) {
        if (name == stringTable[108]) {
            return System.getenv(stringTable[26])
        }
    }

    return System.getenv(name) ?: lookupDefaultPath(name) ?: defaultValue
}

/**
 * Each known name maps to a path under the home directory, returned as an absolute rather than
 * canonical path.
 */
private fun lookupDefaultPath(name: String): String? = when (name) {
        stringTable[53] -> HomePaths.getHome().resolveChild(stringTable[89]).absolutePath
        stringTable[9] -> HomePaths.getHome()
            .resolveChild(stringTable[88])
            .resolveChild(stringTable[66])
            .absolutePath

        stringTable[67] -> HomePaths.getHome().resolveChild(stringTable[35]).absolutePath
        else -> null
    }

/**
 * Null until setBaseDir is called; getBaseDir returns whatever was last set.
 */
private var baseDir: String? = null

val md5Digest: MessageDigest by MessageDigestDelegate(stringTable[49])
val sha256Digest: MessageDigest by MessageDigestDelegate(stringTable[70])

fun md5Hash(data: ByteArray): ByteArray {
    // MessageDigest.digest(byte[]) finishes the hash and resets the digest, so consecutive calls
    // do not affect each other.
    return md5Digest.digest(data)
}

fun getBaseDir(): String? {
    val baseDir = baseDir
    return baseDir
}

fun setBaseDir(basePath: String?) {
    baseDir = basePath
}

private fun prepareKey(key: String) : CharArray {
    val output = key.toCharArray()
    // Single-character keys get their first character XORed with a fixed value; longer keys pass
    // through unchanged.
    if (output.size < 2) {
        output[0] = (output[0].code xor 88).toChar()
        return output
    }
    return output
}

private fun decryptString(xorValue: Int, data: CharArray): String {
    // Each character is XORed with xorValue combined with a key that cycles every seven positions.
    // The result is interned, so equal table entries share one String instance.
    for (i in data.indices) {
        val key = when (i % 7) {
            0 -> 37
            1 -> 40
            2 -> 39
            3 -> 112
            4 -> 64
            5 -> 69
            else -> 88
        }
        data[i] = (data[i].code xor (xorValue xor key)).toChar()
    }
    return String(data).intern()
}

// Decodes two blocks of chunks; every chunk after the first is preceded by a char holding its length.
private fun buildStringTable(): Array<String> {
    // The first block is read with an initial chunk of 20 and xorValue 53. When it runs out, the
    // second block starts with a chunk of 28 and xorValue 50, and running out again ends the loop.
    // Entries fill the 109 slots in order, and the final cast relies on every slot having been
    // filled.
    val table = arrayOfNulls<String>(109)
    var xorValue = 53
    var buildString = ""
    var maxIndex = buildString.length
    var chunkSize = 20
    var startOffset = 0
    var buildIndex = 0
    while (true) {
        val key = buildString.substring(startOffset, startOffset + chunkSize)

        table[buildIndex++] = decryptString(xorValue, prepareKey(key))

        startOffset += chunkSize

        if (startOffset < maxIndex) {
            chunkSize = buildString[startOffset].code
            startOffset++
            continue
        }
        if (xorValue == 50) {
            break
        }
        buildString = ""
        maxIndex = buildString.length
        chunkSize = 28
        xorValue = 50
        startOffset = 0
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}
