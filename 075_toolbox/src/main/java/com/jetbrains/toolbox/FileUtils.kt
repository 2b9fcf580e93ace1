/*
 * Gathers file and text helpers: recursive copy, move and delete, directory size, byte formatting,
 * name and path checks, a key=value file reader, icon data strings, URI query parsing and
 * environment lookup. Most literals come from the strings table, which decodeStrings fills once at
 * load time by XOR-decoding chunks. It must stay the first top-level property, because the regexes
 * and formatter below read from it as they initialize. moveFile builds on copyRecursively, which
 * uses resolveChild and copyLastModified. Shared state is the table, the concurrent digestCache
 * and the lazily created ToolboxService.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import org.tinylog.a.W7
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
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

private val strings: Array<String> = decodeStrings()

/**
 * Keyed by File, so two paths naming the same file are cached separately; entries are never
 * removed.
 */
private val digestCache = ConcurrentHashMap<File, String>()

/**
 * The system zone is read once, when this file's properties initialize, so a later zone change is
 * not seen.
 */
private val dateFormatter = DateTimeFormatter.ofPattern(
    strings[5]
).withZone(
    ZoneId.systemDefault()
)
/**
 * The trailing '$' anchors the end, and on Windows strings[2] is placed before that anchor.
 */
private val namePattern = Regex(
    strings[62] + (if (Settings2.isWindows) strings[2] else "") + '$'
)

/**
 * Plain join with no canonicalization, so '..' segments in name stay in the result.
 */
fun resolveChild(parent: File, name: String): File {
    return File(parent, name)
}

fun isNonEmptyDirectory(file: File): Boolean {
    if (!file.isDirectory) return false

    // Only the first entry is fetched, so the cost does not grow with directory size; use closes
    // the stream.
    return Files.newDirectoryStream(file.toPath()).use { directoryStream ->
        directoryStream.iterator().hasNext()
    }
}

val dateFormat: DateTimeFormatter
    get() = dateFormatter

private val sanitizePattern = Regex(strings[77])

private val commentPattern = Regex(strings[66])

/**
 * Example: names [a, b, a] with target a returns null, and [a, b] returns the single a.
 */
fun findByName(apps: List<AppItem>, targetName: String): AppItem? {
    var result: AppItem? = null
    var found = false
    for (app in apps) {
        if (app.name == targetName) {
            if (found) {
                return null // Problem, multiple App match with that name!
            }
            result = app
            found = true
        }
    }
    return if (found) result else null
}

fun copyLastModified(source: File, target: File) {
    // java.io.File reports 0 for a missing source; negative values are skipped because
    // setLastModified rejects them.
    val mtime = source.lastModified()
    if (mtime >= 0) {
        target.setLastModified(mtime)
    }
}

fun copyRecursively(source: File, target: File, preserveMtime: Boolean = false) {
    try {
        if (source.isDirectory && !target.exists()) {
            target.mkdirs()
        }

        // The walk yields source itself first, with relative path "", which maps onto target.
        for (sourceFile in source.walkTopDown()) {
            val relativePath = sourceFile.toRelativeString(source)
            val targetFile = resolveChild(target, relativePath)

            if (sourceFile.isDirectory) {
                targetFile.mkdirs()
            } else {
                // Files.copy without REPLACE_EXISTING throws if the target file exists, which
                // sends control to the catch below.
                Files.copy(
                    sourceFile.toPath(),
                    targetFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS
                )
            }
        }

        // Only the root's time is set here; nested files rely on COPY_ATTRIBUTES.
        if (preserveMtime) {
            copyLastModified(source, target)
        }
    } catch (ex: Throwable) {
        // Any throwable, even one raised partway through, leads to a full second pass with the
        // Kotlin stdlib copy.
        W7.d(
            ex,
            "${strings[74]}$source${strings[94]}$target${strings[86]}${ex.message}${strings[89]}"
        )
        source.copyRecursively(target)
    }
}

fun directorySize(directory: File): Long {
    var totalBytes = 0L
    // Only files passed to visitFile add bytes; directories add nothing, and SimpleFileVisitor
    // rethrows a failed visit.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            totalBytes += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return totalBytes
}

fun formatBytes(bytes: Long, decimalPlaces: Int = 0): String {
    return formatSize(bytes.toDouble(), decimalPlaces)
}

fun formatSize(bytes: Double, decimalPlaces: Int = 0, newLine: Boolean = true): String {
    var size = bytes
    // With newLine false all suffixes are empty, so only the number is returned.
    val units = if (newLine) {
        listOf(strings[22], strings[28], strings[48], strings[84])
    } else {
        listOf("", "", "", "")
    }

    // Example: 1536 with decimalPlaces 1 is not below 1024, so it is divided to 1.5 and formatted
    // with strings[28].
    for (unit in units) {
        if (size < 1024) {
            return "${String.format(strings[69] + decimalPlaces + 'f', size)}$unit"
        }
        size /= 1024
    }

    // Reached only after four divisions by 1024, when size is still at least 1024; strings[70] and
    // strings[64] are used.
    return "${String.format(strings[70] + decimalPlaces + 'f', size)}${if (newLine) strings[64] else ""}"
}

/**
 * A valid name is non-empty, at most 140 characters long and matches [namePattern].
 */
fun isValidName(candidate: String): Boolean =
    if (candidate.isEmpty()) false else if (candidate.length > 140) false else candidate.contains(
        namePattern
    )


/**
 * Three steps in order: rename, then MoveFileEx on Windows, then copy and delete unless fallback
 * is false.
 */
fun moveFile(source: File, target: File, fallback: Boolean = true) {
    // attempt a fast move first, (must be on the same file system!)
    if (source.renameTo(target)) return

    // 1 = MOVEFILE_REPLACE_EXISTING
    if (Settings2.isWindows && Kernel32.INSTANCE.MoveFileEx(
            source.canonicalPath,
            target.canonicalPath,
            WinDef.DWORD(1L)
        )
    ) {
        return
    }
    // move failed, we may have to copy the file/directory (ie. 2 different file systems)
    if (!fallback) {
        throw Exception("${strings[55]}$source${strings[24]}$target")
    }

    try {
        // The source is deleted only after the copy returns, so a failed copy leaves the source in
        // place.
        copyRecursively(source, target, true)
        source.deleteRecursively()
    } catch (ex: Throwable) {
        throw Exception("${strings[15]}${source}${strings[94]}$target${strings[79]}${ex.message}", ex)
    }
}

fun resolveSafe(parent: File, name: String): File {
    check(!name.contains(strings[30]) && !name.contains("")) {
        "${strings[37]}$name"
    }
    check(!File(name).isAbsolute) {
        strings[44] + name
    }
    // Canonicalizing resolves '..' and links before the prefix check; case is ignored only on
    // Windows.
    val parentCanonicalPath = File(parent, name).canonicalPath
    check(parentCanonicalPath.startsWith(parent.canonicalPath, Settings2.isWindows)) {
        "${strings[50]}${parentCanonicalPath}${strings[41]}${parent.path}'"
    }
    return File(parentCanonicalPath)
}

fun getSingleFile(file: File): File {
    // listFiles gives null when file is not a readable directory; exactly one entry must remain.
    val files = file.listFiles { dir, name -> true }
    checkNotNull(files) { "${strings[88]}$file${strings[8]}" }
    if (files.isEmpty()) {
        throw IllegalStateException("${strings[40]}$file'")
    }
    if (files.size > 1) {
        throw IllegalStateException("${strings[49]}$file${strings[82]}${files.joinToString { it.name }}")
    }
    return files.first()
}

fun deleteRecursively(directory: File) {
    directory.deleteRecursively()
}

fun decodeBytes(bytes: ByteArray, ext: String): fR {
    // use closes the stream once ReportFileStore.parseStream returns or throws.
    return bytes.inputStream().use { ReportFileStore.parseStream(it) }
}

fun toText(properties: fR): String {
    // Reverse of decodeBytes, handing the value to ReportFileStore.serialize.
    return ReportFileStore.serialize(properties)
}

fun readProperties(file: File): Map<String, String> {
    // Keeps file order; a repeated key gets the later value but keeps its first position.
    val properties = LinkedHashMap<String, String>()
    for (line in file.readLines()) {
        if (line.startsWith("") || line.isEmpty()) continue
        // A line matching commentPattern ends parsing, unless it equals strings[61], which is
        // skipped.
        if (commentPattern.matchEntire(line) != null) {
            if (line == strings[61]) continue
            return properties
        }
        val pro = line.split(*charArrayOf(), limit = 2)
        if (pro.size != 2) {
            // Lines that do not split into exactly two parts are passed to W7.c and skipped.
            W7.c("${strings[92]}$file${strings[21]}$line")
        } else {
            properties[pro[0]] = pro[1]
        }
    }
    return properties
}

/**
 * Expands the home directory placeholder in [candidate], strips further markers
 * and returns the result of [toRelativePath].
 */
fun normalizePath(candidate: String): String {
    // Replacing with the canonical home path lets toRelativePath strip it again below.
    val pathWithoutHome = candidate.replace(strings[96], AppPaths.getHomeDir().canonicalPath)
        .replace(strings[95], "")
        .replace(strings[65], "")

    val pathFile = File(pathWithoutHome)
    return toRelativePath(pathFile)
}

fun toRelativePath(directory: File): String {
    val path = directory.canonicalPath
    // Example on a non-Windows system with home /home/u: /home/u/apps/x becomes /apps/x; Windows
    // paths stay absolute.
    return if (Settings2.isWindows) path else path.replace(AppPaths.getHomeDir().canonicalPath, "")
}

fun checksumOf(file: File): String {
    // Cache hit returns at once; the icon is read only on a miss.
    digestCache[file]?.let { return it }
    val bytes = try {
        WindowsShell.readLargestIcon(file)
    } catch (ex: Throwable) {
        W7.c(ex, "${strings[57]}$file")
        // After a failure the empty array is still encoded and cached, so the read is not retried
        // for this File.
        ByteArray(0)
    } ?: return ""
    val ext = if (WindowsShell.isPngData(bytes)) {
        strings[98]
    } else {
        strings[78]
    }
    val data = "${strings[25]}$ext${strings[67]}${Base64.getEncoder().encodeToString(bytes)}"
    // If another thread stored a value first, that value wins, so all callers see one string per
    // File.
    return digestCache.putIfAbsent(file, data) ?: data
}

fun valueForPrefix(candidate: String): String? {
    // Prefixes are tested in order, so strings[31] wins when both match.
    return if (candidate.startsWith(strings[31])) {
        strings[76]
    } else if (candidate.startsWith(strings[93])) {
        strings[51]
    } else {
        null
    }
}

/**
 * Removes the characters matched by [sanitizePattern], trims the result
 * and limits it to 90 characters.
 */
fun toRelativeNormalizedPath(candidate: String): String {
    // Empty input returns early without running the regex.
    if (candidate.isEmpty()) return ""
    val osValidName = sanitizePattern.replace(candidate, "")
    // take(90) keeps the first 90 characters, so a 100-character result loses its last 10.
    return osValidName.trimStart(*charArrayOf()).trimEnd(*charArrayOf()).take(90)
}

/**
 * Each byte gives two lowercase hex digits; example [0x0A, -1] gives 0aff, and null gives an empty
 * string.
 */
fun toHexString(bytes: ByteArray?): String =
    bytes?.joinToString("") { "%02x".format(it) } ?: ""

/**
 * SettingsLocator is the initializer; the default lazy mode is synchronized, so it runs once, on
 * the first getInstance call.
 */
private val lazyInstance: ToolboxService by lazy(SettingsLocator)

fun Instant.isAfterEpoch(): Boolean = isAfter(Instant.EPOCH)

fun <T> List<T>.listsEqual(other: List<T>): Boolean =
    if (size != other.size) false else zip(other).all { it.first == it.second }

fun URI.parseQuery(): Map<String, String> {
    val query = query ?: return emptyMap()
    return query.split("")
        .map { param -> param.split("").map { URLDecoder.decode(it, Charsets.UTF_8) } }
        .filter { it.size == 2 }
        .associate { it[0] to it[1] }
}

fun getInstance(): ToolboxService {
    return lazyInstance
}

// Decodes the two encoded blocks into the string table
private fun decodeStrings(): Array<String> {
    // Holds 99 entries; the cast at the end assumes both passes fill every slot.
    val decoded = arrayOfNulls<String>(99)
    var count = 0
    var block = ""
    var blockLength = block.length
    // The first chunk's length is fixed; after each chunk, the character that follows gives the
    // next chunk's length.
    var chunkLength = 7
    var offset = -1
    var key = 114
    var lastBlock = false
    while (true) {
        // Skips the length character, so the chunk starts just past it.
        offset++
        val chunk = block.substring(offset, offset + chunkLength)
        decoded[count++] = decryptString(key, prepareChars(chunk))
        offset += chunkLength
        if (offset < blockLength) {
            chunkLength = block[offset].code
            continue
        }
        if (lastBlock) break
        // Second pass: a new block, first length 16, key 118, and the loop ends after it.
        block = ""
        blockLength = block.length
        chunkLength = 16
        offset = -1
        key = 118
        lastBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun prepareChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    // Only a single-character chunk gets this extra XOR with 3.
    if (chars.size < 2) chars[0] = (chars[0].code xor 3).toChar()
    return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven characters and is XORed with the per-pass key.
        val keyVal = when (i % 7) {
            0 -> 72
            1 -> 26
            2 -> 45
            3 -> 11
            4 -> 45
            5 -> 23
            else -> 3
        }
        chars[i] = (chars[i].code xor (key xor keyVal)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}


fun toXorChars(input: String): String =
    Regex(strings[23]).replace(input) { match -> "\\x${match.value[0].code.toString(16)}" }
        .let { Regex(strings[87]).replace(it) { match -> "\\u${match.value[0].code.toString(16).padStart(4, '0')}" } }

/**
 * The algorithm name is strings[34]; a new MessageDigest is made for each call.
 */
fun getDigest2(bytes: ByteArray): ByteArray = MessageDigest.getInstance(strings[34]).digest(bytes)

private fun resolveEnv(key: String, defaultValue: String): String {
    // On Windows, key strings[80] is read from the variable strings[52] and bypasses the default.
    return if (Settings2.isWindows && key == strings[80]) {
        System.getenv(strings[52])
    } else {
        // Order is environment variable, then a home-based directory, then defaultValue.
        System.getenv(key) ?: resolveSpecialDir(key) ?: defaultValue
    }
}

private fun resolveSpecialDir(key: String): String? {
    // Each known key maps to a fixed path under the home directory; the third is nested two levels
    // deep.
    return when (key) {
        strings[14] -> resolveChild(AppPaths.getHomeDir(), strings[0]).absolutePath
        strings[12] -> resolveChild(AppPaths.getHomeDir(), strings[29]).absolutePath
        strings[63] -> resolveChild(resolveChild(AppPaths.getHomeDir(), strings[39]), strings[20]).absolutePath
        else -> null
    }
}

fun lookupEnv(key: String, defaultValue: String): String = resolveEnv(key, defaultValue)
