/*
 * Provides file-system, formatting, JSON, URL and environment helpers whose literal text comes
 * from a string table decoded once when the file is loaded. The table is declared before the
 * formatter and regex properties that read it, so Kotlin's top-level initialisation order fills it
 * before they are built. File moves try a plain rename, then a Windows native move, then a copy
 * through copyRecursively followed by a delete. Executable fingerprints are cached per file, and a
 * file-level mode integer is set during decoding and read back through getMode.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.ok
import java.io.File
import java.io.IOException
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
 * Initialised before the string table, so decodeTable's setMode(65) overwrites it; after loading,
 * getMode returns 0 unless setMode(0) is called later.
 */
private var mode = 0

// Encoded string table, decoded once when this file is loaded
private val strings: Array<String> = decodeTable()

/**
 * The pattern comes from the string table, and the zone is attached so that instants, which carry
 * no zone, can be formatted in the system default zone.
 */
val dateTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern(strings[6]).withZone(ZoneId.systemDefault())

fun File.resolveFile(path: String): File {
    return File(this, path)
}

fun File.isNonEmptyDirectory(): Boolean {
    if(!isDirectory) {
        return false
    }

    val stream =
        Files.newDirectoryStream(toPath())

    return stream.iterator().hasNext()
}

fun findUniqueFeedItemById(localDetectedFeed: List<InstalledItem>, vsId: String): InstalledItem? {
    return localDetectedFeed.singleOrNull { it.name == vsId }
}

/**
 * File.lastModified returns 0 for a missing file, so only negative values are skipped here and a 0
 * is still applied to the target.
 */
fun preserveLastModified(fromFile: File, toFile: File) {
    val lastModified = fromFile.lastModified()
    if (lastModified < 0) return
    toFile.setLastModified(lastModified)
}

/**
 * Only the top-level timestamp is set by the flag; nested entries get theirs from COPY_ATTRIBUTES,
 * and any failure falls back to the standard library copy.
 */
fun copyRecursively(sourcePath: File, targetPath: File, preserveLastModified: Boolean = false) {
    try {
        if(sourcePath.isDirectory && !targetPath.exists()) {
            targetPath.mkdirs()
        }
        // The walk visits the source itself first, so a plain file source is copied straight to
        // targetPath and a directory source maps onto targetPath.
        sourcePath.walkTopDown().forEach {
            val newFile = targetPath.resolveFile(it.toRelativeString(sourcePath))
            if (!it.isDirectory) {
                // Without REPLACE_EXISTING an existing target file makes this throw, which sends
                // the whole copy into the fallback below.
                Files.copy(
                    it.toPath(), newFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS
                )
            } else {
                newFile.mkdirs()
            }
        }
        if(preserveLastModified) {
            preserveLastModified(sourcePath, targetPath)
        }
    } catch (e: Throwable) {
        Logger.error(
            e,
            "${strings[72]}$sourcePath${strings[90]}$targetPath${strings[99]}${e.message}${strings[55]}"
        )
        // Fall back to the standard library copy
        sourcePath.copyRecursively(targetPath)
    }
}

fun getDirectorySize(directory: File) : Long {
    var totalSize: Long = 0

    // Sizes are summed from File.length, and a file that cannot be visited adds nothing instead of
    // aborting the walk.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        // Add the file size to the total size.
        @Throws(IOException::class)
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            totalSize += file.toFile().length()
            return FileVisitResult.CONTINUE
        }

        override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult {
            return FileVisitResult.CONTINUE
        }

        // Skip unreadable files and continue without failure.
        @Throws(IOException::class)
        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
            return FileVisitResult.CONTINUE
        }
    })

    return totalSize
}

fun formatBytes(bytes: Long, precision : Int = 0) : String {
    return formatBytesWithUnit(bytes.toDouble(), precision)
}

/**
 * Divides by 1024 once per unit until the value drops below 1024, e.g. 1536 bytes becomes 1.5 with
 * the second unit; values of 1024^4 or more leave the loop and use the final suffix.
 */
fun formatBytesWithUnit(volume: Double, precision : Int = 0, withSpace : Boolean = true) : String {
    val units = if (withSpace) listOf(strings[95], strings[19], strings[3], strings[104]) else listOf("", "", "", "")
    var value = volume
    for(unit in units) {
        when {
            // The format pattern is the table prefix, then the precision, then 'f', so the
            // precision sets the number of decimals.
            value < 1024 -> return String.format("${strings[16]}${precision}f", value) + unit
        }
        value /= 1024
    }
    return String.format("${strings[21]}${precision}f", value) + (if (withSpace) strings[33] else "")
}

/**
 * The pattern ends with an end-of-input anchor, and on Windows an extra fragment is inserted
 * before that anchor.
 */
private val validFileNamePattern =
                Regex("${strings[8]}${if (PlatformInfo.isWindowsOs) strings[42] else ""}\$")

/**
 * A name is rejected if it is empty, longer than 140 characters or has no match for the pattern.
 */
fun isValidFileName(filename: String) : Boolean {
    val fileName = filename
    if(fileName.isEmpty()) {
        return false
    }
    if(fileName.length > 140) {
        return false
    }
    if(!fileName.contains(validFileNamePattern)) {
        return false
    }
    return true
}

/**
 * Each step runs only if the one before it failed, and copy-then-delete is the slowest path, so it
 * can be turned off to make the move fail fast instead.
 */
fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) {
        return
    }

    if (PlatformInfo.isWindowsOs) {
        // MOVEFILE_REPLACE_EXISTING lets the native move overwrite an existing target, which
        // renameTo may refuse to do.
        if (Kernel32.INSTANCE.MoveFileEx(
                sourcePath.canonicalPath,
                targetPath.canonicalPath,
                WinDef.DWORD(Kernel32.MOVEFILE_REPLACE_EXISTING.toLong())
            )
        ) {
            return
        }

        Logger.c("${strings[15]}$sourcePath${strings[39]}$targetPath${strings[0]}${ok.a()}")
    }
    if (copyAsLastAttempt) {
        try {
            // The source is deleted only after the copy returns, so a failed copy leaves the
            // source in place and the error is rethrown with both paths.
            copyRecursively(sourcePath, targetPath, true)
            sourcePath.deleteRecursively()
        } catch (e: Throwable) {
            throw Exception("${strings[10]}$sourcePath${strings[90]}$targetPath${strings[99]}${e.message}", e)
        }
    } else {
        throw Exception("${strings[66]}$sourcePath${strings[90]}$targetPath")
    }
}

/**
 * Every check throws IllegalStateException; the canonical form resolves dot segments and links,
 * e.g. root /a/b with c/../d resolves to /a/b/d and passes the prefix test.
 */
fun resolveWithinRoot(rootDirectory: File, relativePath: String): File {
    check(!relativePath.contains(strings[27]) && !relativePath.contains("")) { "${strings[77]}$relativePath" }
    check(!File(relativePath).isAbsolute) { "${strings[107]}$relativePath" }
    val resolved = File(rootDirectory, relativePath).canonicalPath
    val root = rootDirectory.canonicalPath
    check(resolved.startsWith(root, ignoreCase = PlatformInfo.isWindowsOs)) {
        "${strings[83]}$resolved${strings[88]}${rootDirectory.path}'"
    }
    return File(resolved)
}

/**
 * listFiles gives null when the path is not a readable directory; exactly one entry must exist,
 * and it is returned whether it is a file or a directory.
 */
fun findPayloadDirectory(directory: File): File {
    val innerPayloads = directory.listFiles { _, _ -> true } ?: error("${strings[102]}$directory${strings[1]}")
    if (innerPayloads.isEmpty()) error("${strings[49]}$directory'")
    if (innerPayloads.size > 1) error("${strings[91]}$directory${strings[24]}${innerPayloads.joinToString { it.name }}")
    return innerPayloads.first()
}

fun deleteRecursively(path: File) {
    path.deleteRecursively()
}

fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    val inputStream = buf.inputStream()
    // use closes the stream even when parsing throws.
    val readJsonObject = inputStream.use { JsonUtil.readJsonObject(it) }
    return readJsonObject
}

fun serializeJson(json: JsonObject) : String {
    val serialized = JsonUtil.toJsonString(json)
    return serialized
}

/**
 * A missing file yields an empty map, and a repeated key keeps the value from its last line.
 */
fun readKeyValueFile(file: File) : Map<String, String> {
    val ret = mutableMapOf<String, String>()

    if(file.exists()) {
        val lines = file.readLines()
        for(line in lines) {
            if(line.startsWith("")) {
                continue
            }
            if(line.isEmpty()) {
                continue
            }
            // A line matching the stop pattern ends parsing and returns what has been read so far,
            // except for one exempt line, which is only skipped.
            if(stopLinePattern.matchEntire(line) != null) {
                if(line == strings[63]) {
                    continue
                }
                // A matching line ends the key value section
                return ret
            }

            val splits = line.split(*charArrayOf(), limit = 2)
            if(splits.size != 2) {
                Logger.b("${strings[67]}$file${strings[5]}$line")
            } else {
                ret[splits[0]] = splits[1]
            }
        }
    }

    return ret
}

fun toDisplayPath(s: String) : String {
    // The table token is replaced with the home directory before canonicalisation, so the result
    // stays under the real home path.
    val replaced = s.replace(strings[60], ToolboxPaths2.homeDir().canonicalPath)
        .replace(strings[25], "")
        .replace(strings[12], "")
    return getPortablePath(File(replaced))
}

fun getPortablePath(file: File) : String {
    val r = file.canonicalPath
    // Outside Windows every occurrence of the home directory's canonical path is replaced; on
    // Windows the canonical path is returned unchanged.
    if(!PlatformInfo.isWindowsOs) {
        return r.replace(ToolboxPaths2.homeDir().canonicalPath, "")
    }
    return r
}

/**
 * Shared between threads, keyed by the File as given, so two different paths to the same
 * executable are cached separately.
 */
private val digestCache = ConcurrentHashMap<File, String>()

fun getExecutableFingerprint(exePath: File) : String {
    // The returns inside the lambda leave the whole function before getOrPut stores anything, so
    // failures are not cached and are retried on the next call.
    return digestCache.getOrPut(exePath) {
        val bytes = try {
            ExecutableDataReader.read(exePath) ?: return ""
        } catch (e: Throwable) {
            Logger.c(e, "${strings[26]}$exePath")
            return ""
        }
        // The mime type is chosen by checking the bytes, and the result joins a prefix, that mime
        // type, a separator and the Base64 text.
        val mimetype = if (ExecutableDataReader.isPngData(bytes)) strings[40] else strings[29]
        val base64Data = Base64.getEncoder().encodeToString(bytes)
        "${strings[97]}$mimetype${strings[22]}$base64Data"
    }
}

fun detectProtocolName(remoteUrl: String) : String? {
    // Prefixes are tested in this order and the first match wins, so a shorter prefix placed
    // earlier would shadow a longer one.
    return when {
        remoteUrl.startsWith(strings[11]) -> strings[59]
        remoteUrl.startsWith(strings[47]) -> strings[48]
        remoteUrl.startsWith(strings[87]) -> strings[23]
        remoteUrl.startsWith(strings[34]) -> strings[36]
        else -> {
            null
        }
    }
}

fun sanitizeFileName(string: String) : String {
    if (string.isEmpty())
        return ""
    val sanitized = invalidCharsPattern.replace(string, "")
    // After trimming, takeLast keeps the final 90 characters, e.g. a 100-character name keeps
    // characters 11 to 100.
    val truncated = sanitized.trimStart(*charArrayOf()).trimEnd(*charArrayOf()).takeLast(90)

    return truncated
}

/**
 * Like the other patterns here, it is built once at file load from the already decoded table.
 */
private val stopLinePattern = Regex(strings[82])

fun ByteArray?.bytesToString() : String {
    // Each byte becomes two lowercase hex digits and negative bytes are taken as unsigned, e.g. -1
    // gives ff; a null array gives an empty string.
    return this?.joinToString("") { "%02x".format(it) } ?: ""
}

infix fun<T> List<T>.listsEqualElementwise(other: List<T>):Boolean
{
    if(this.size != other.size) {
        return false
    }

    // The size check is needed because zip stops at the shorter list and would otherwise treat a
    // prefix as equal.
    return this.zip(other).all { (a,b) -> a == b }
}

private val invalidCharsPattern = Regex(strings[98])

fun URI.parseQueryParams(): Map<String, String> {
    // A URI without a query yields an empty map; only pairs that decode into exactly two parts are
    // kept, and a repeated key keeps its last value.
    val query = this.query ?: return mapOf()
    return query.split("").mapNotNull {
        it.split("").map { raw -> URLDecoder.decode(raw, Charsets.UTF_8) }.takeIf { parts -> parts.size == 2 }
    }.associateBy({ it[0] }, { it[1] })
}

fun normalizeSeparators(path: String) : String {
    var result = path
    // Both patterns are compiled on every call and applied in this order, each match becoming a
    // single space.
    result = Regex(strings[44]).replace(result) { " " }
    result = Regex(strings[38]).replace(result) { " " }

    return result
}

private fun getEnvironmentVar(name: String, value : String) : String {
    if (PlatformInfo.isWindowsOs) {
        if (name == strings[28]) {
            return System.getenv(strings[30])
        }
    }

    // Lookup order is the real environment, then a location under the home directory for known
    // names, then the caller's value.
    return System.getenv(name) ?: defaultEnvironmentValue(name) ?: value
}

// Fallback locations below the home directory for variables missing from the environment
private fun defaultEnvironmentValue(name: String): String? {
    return when (name) {
        strings[89] -> ToolboxPaths2.homeDir().resolveFile(strings[54]).absolutePath
        strings[56] -> ToolboxPaths2.homeDir().resolveFile(strings[73]).resolveFile(strings[9]).absolutePath
        strings[76] -> ToolboxPaths2.homeDir().resolveFile(strings[70]).absolutePath
        else -> null
    }
}

fun getEnvironmentValue(value: String, defaultValue: String) =
    getEnvironmentVar(value, defaultValue)

/**
 * Computed on first access and reused afterwards.
 */
val featureSet : NamedValue by lazy {
    ReleaseVersionFinder.current().featureSet
}

val digest: MessageDigest by SynchronizedDigest(strings[86])

val secondaryDigest: MessageDigest by SynchronizedDigest(strings[53])

fun digestBytes(data: ByteArray): ByteArray {
    return digest.digest(data)
}

fun setMode(j: Int) {
    mode = j
}

fun currentMode() : Int {
    return mode
}

/**
 * Returns 33 only while the mode is 0; any other mode, including the 65 set during loading, gives
 * 0.
 */
fun getMode() : Int {
    if(currentMode() == 0) {
        return 33
    }
    return 0
}

private fun decodeTable() : Array<String> {
    // The final unchecked cast assumes all 109 slots are filled by the two table passes.
    val ret = arrayOfNulls<String>(109)
    var index = 0
    var table = ""
    var length = table.length
    setMode(65)
    var chunkLength = 2
    var position = -1
    var key = 82
    var lastTable = false
    // Each entry is preceded by its length; the first entry of a table has a fixed length
    while (true) {
        position++
        ret[index++] = decodeString(key, prepareDecodeKey(table.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = table[position].code
            continue
        }
        if (lastTable) {
            break
        }
        // The second pass uses a different key and a fixed first length, and lastTable stops the
        // loop once that table is used up.
        table = ""
        length = table.length
        chunkLength = 'M'.code
        position = -1
        key = 28
        lastTable = true
    }
    @Suppress("UNCHECKED_CAST")
    return ret as Array<String>
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles every seven characters, and each character is XORed with the key
        // combined with the mask for its position.
        val i3 = when (index % 7) {
            0 -> 24
            1 -> 33
            2 ->  5
            3 -> 31
            4 -> 112
            5 -> 60
            else -> 106
        }
        chars[index] = (chars[index].code xor (key xor i3)).toChar()
    }
    // Interning makes equal decoded entries share one String instance.
    return String(chars).intern()
}

private fun prepareDecodeKey(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-character chunk gets this extra XOR with 0x6a before the main decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
}
