@file:JvmName("FileUtils")

package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.deleteRecursively as deleteFileTree
import kotlin.jvm.internal.Ref
import org.tinylog.a.W8

/**
 * Resolves a child file relative to this file.
 */
fun File.resolveChild(child: String): File {
    return File(this, child)
}

/**
 * Checks if this directory exists and contains at least one entry.
 */
fun File.isNonEmptyDirectory(): Boolean {
    if (!isDirectory) return false
    Files.newDirectoryStream(toPath()).use { entries ->
        return entries.iterator().hasNext()
    }
}

/**
 * Returns the only entry with the given name, or `null` when there is none or more than one.
 */
fun List<EnvUtils>.findByName(name: String): EnvUtils? {
    var found: EnvUtils? = null
    forEach { entry ->
        if (entry.name == name) {
            if (found != null) {
                return null
            }
            found = entry
        }
    }
    return found
}

/**
 * Copies the last-modified timestamp of this file to the target file.
 */
fun File.copyLastModified(target: File) {
    val timestamp = lastModified()
    if (timestamp >= 0) {
        target.setLastModified(timestamp)
    }
}

/**
 * Copies the contents of this directory tree to the target directory, preserving file attributes.
 */
fun File.copyTree(target: File, preserveTimestamp: Boolean = false) {
    runCatching {
        if (isDirectory && !target.exists()) {
            target.mkdirs()
        }
        for (source in walkTopDown()) {
            val relativePath = source.toRelativeString(this)
            val destination = target.resolveChild(relativePath)
            if (source.isDirectory) {
                destination.mkdirs()
            } else {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            }
        }

        if (preserveTimestamp) {
            copyLastModified(target)
        }
    }.onFailure { error ->
        W8.d(error, "${decodedStrings[86]}$this${decodedStrings[64]}$target${decodedStrings[100]}${error.message}${decodedStrings[39]}")
        copyRecursively(target)
    }
}

/**
 * Calculates the total size of this directory tree in bytes.
 */
fun File.getDirectorySize(): Long {
    val size = Ref.LongRef()
    size.element = 0L
    Files.walkFileTree(toPath(), SizeCountingVisitor(size))
    return size.element
}

/**
 * Formats this byte count with a size unit.
 */
fun Long.formatSize(decimals: Int = 0): String {
    return toDouble().formatBytes(decimals)
}

/**
 * Formats this byte count with a size unit.
 */
fun Double.formatBytes(decimals: Int = 0, space: Boolean = true): String {
    var value = this
    val units = if (space) {
        listOf(decodedStrings[68], decodedStrings[67], decodedStrings[50], decodedStrings[61])
    } else {
        listOf("", "", "", "")
    }
    for (unit in units) {
        if (value < 1024) {
            return "${decodedStrings[70]}${decimals}f".format(value) + unit
        }
        value /= 1024
    }
    return "${decodedStrings[73]}${decimals}f".format(value) + if (space) decodedStrings[47] else ""
}

/**
 * @return whether this string is non-empty, at most 140 characters long and matches [suffixPattern].
 */
fun String.isValidName(): Boolean {
    if (isEmpty()) {
        return false
    }
    if (length > 140) {
        return false
    }
    return suffixPattern.matches(this)
}

/**
 * Moves this file, falling back to copying and deleting when the rename fails and [deleteExisting] is set.
 */
fun File.moveFile(destination: File, deleteExisting: Boolean = true) {
    if (renameTo(destination)) {
        return
    }

    if (PlatformInfo.isWindows()) {
        // 1 = MOVEFILE_REPLACE_EXISTING
        val flags = WinDef.DWORD(1L)
        val moved = Kernel32.INSTANCE.MoveFileEx(canonicalPath, destination.canonicalPath, flags)
        if (moved) {
            return
        }
    }

    if (!deleteExisting) {
        throw Exception("${decodedStrings[41]}$this${decodedStrings[72]}$destination")
    }
    try {
        copyTree(destination, true)
        deleteFileTree()
    } catch (error: Throwable) {
        throw Exception("${decodedStrings[5]}$this${decodedStrings[64]}$destination${decodedStrings[23]}${error.message}", error)
    }
}

/**
 * Resolves the provided path within this directory and checks that the result is contained within this directory.
 */
fun File.resolveInside(path: String): File {
    check(!path.contains(decodedStrings[35]) && !path.contains("")) { "${decodedStrings[40]}$path" }
    val absoluteFile = File(path)
    check(!absoluteFile.isAbsolute) { "${decodedStrings[8]}$path" }
    val candidate = File(this, path).canonicalPath
    val root = canonicalPath
    val rooted = candidate.startsWith(root, PlatformInfo.isWindows())
    check(rooted) { "${decodedStrings[18]}$candidate${decodedStrings[0]}${this.path}'" }

    return File(candidate)
}

/**
 * Finds the single file in this directory accepted by [DirectoryFilter].
 *
 * @throws IllegalStateException when the directory does not have exactly one matching file
 */
fun File.findSingleFileIn(): File {
    val files = listFiles(DirectoryFilter)
    check(files != null) { "${decodedStrings[93]}$this${decodedStrings[24]}" }
    check(files.isNotEmpty()) { "${decodedStrings[91]}$this'" }
    check(files.size <= 1) { "${decodedStrings[71]}$this${decodedStrings[4]}${files.joinToString(transform = { it.name })}" }
    return files.first()
}

/**
 * Deletes everything under this directory and this file itself.
 */
fun File.deleteRecursively() {
    deleteFileTree()
}

fun readDocument(bytes: ByteArray, basePath: String): fR {
    return ByteArrayInputStream(bytes).use { inputStream -> JsonSerializer.instance.parseStream(inputStream) }
}

fun writeDocument(config: fR): String {
    return JsonSerializer.instance.writeCompact(config)
}

/**
 * Reads a simple key-value file into a map, stopping at the first line matched by [commentPattern]
 * other than the one that is explicitly skipped.
 */
fun File.readProperties(): Map<String, String> {
    val result = LinkedHashMap<String, String>()
    if (!exists()) {
        return result
    }
    for (line in readLines()) {
        if (line.startsWith("")) {
            continue
        }
        if (line.isEmpty()) {
            continue
        }
        val comment = commentPattern.find(line)
        if (comment != null) {
            if (line != decodedStrings[92]) {
                break
            }
            continue
        }
        val parts = line.split(*charArrayOf(), limit = 2)
        if (parts.size != 2) {
            W8.c("${decodedStrings[94]}$this${decodedStrings[49]}$line")
            continue
        }
        result[parts[0]] = parts[1]
    }
    return result
}

/**
 * Expands the placeholders in [fileUri] and returns the result in the form produced by [relativePathOf].
 */
fun toRelativePath(fileUri: String): String {
    val file = File(
        fileUri.replace(
            decodedStrings[87],
            AppPaths.homeDir.canonicalPath
        ).replace(decodedStrings[62], "").replace(decodedStrings[83], "")
    )
    return file.relativePathOf()
}

/**
 * @return the canonical path with the home directory removed, or the full canonical path on Windows
 */
fun File.relativePathOf(): String {
    val path = canonicalPath
    return if (!PlatformInfo.isWindows()) {
        path.replace(AppPaths.homeDir.canonicalPath, "")
    } else {
        path
    }
}

fun encodeFileAsDataUri(targetFile: File): String {
    return encodedCache.getOrPut(targetFile) {
        val iconBytes = try {
            RegistryReader.extractLargestIcon(targetFile) ?: return ""
        } catch (error: Throwable) {
            W8.c(error, "${decodedStrings[30]}$targetFile")
            byteArrayOf()
        }
        val mediaType = if (RegistryReader.isPngData(iconBytes)) decodedStrings[55] else decodedStrings[1]
        "${decodedStrings[79]}$mediaType${decodedStrings[96]}${Base64.getEncoder().encodeToString(iconBytes)}"
    }
}

/**
 * Maps a known prefix of this string to its associated value, or `null` when none matches.
 */
fun String.getSchemeOf(): String? {
    return when {
        startsWith(decodedStrings[80]) -> decodedStrings[46]
        startsWith(decodedStrings[31]) -> decodedStrings[21]
        startsWith(decodedStrings[77]) -> decodedStrings[22]
        else -> null
    }
}

/**
 * @return this string without [cleanupPattern] matches, trimmed and truncated to a maximum length of 90 characters
 */
fun String.normalizeKey(): String {
    if (isEmpty()) {
        return ""
    }
    return cleanupPattern.replace(this, "")
        .trimStart(*charArrayOf())
        .trimEnd(*charArrayOf())
        .take(90)
}

fun ByteArray?.bytesToHex(): String {
    return this?.joinToString("", transform = ByteToHex) ?: ""
}

fun Instant.isAfterEpoch(): Boolean {
    return isAfter(Instant.EPOCH)
}

fun <T> List<T>.haveSameElements(other: List<T>): Boolean {
    if (size != other.size) {
        return false
    }
    return zip(other).all { p -> p.first == p.second }
}

/**
 * Parses the query section of this URI into key-value pairs.
 */
fun URI.parseQuery(): Map<String, String> {
    val query = query ?: return emptyMap()
    return query
        .split("")
        .mapNotNull { pair ->
            val parts = pair.split("").map { token ->
                URLDecoder.decode(token, Charsets.UTF_8)
            }
            if (parts.size == 2) parts else null
        }
        .associate { (key, value) -> key to value }
}

fun String.sanitize(): String {
    val firstPass = Regex(decodedStrings[2]).replace(this, SanitizePrimaryReplacer)
    return Regex(decodedStrings[78]).replace(firstPass, SanitizeSecondaryReplacer)
}

private fun lookupEnv(variableName: String, fallback: String): String {
    if (PlatformInfo.isWindows() && variableName == decodedStrings[14]) {
        return System.getenv(decodedStrings[19])
    }
    return System.getenv(variableName) ?: resolveKnownDir(variableName) ?: fallback
}

/**
 * Returns a directory under the home directory for the few variable names that have a built-in default.
 */
private fun resolveKnownDir(variableName: String): String? {
    if (variableName == decodedStrings[28]) {
        return AppPaths.homeDir.resolveChild(decodedStrings[44]).absolutePath
    }
    if (variableName == decodedStrings[10]) {
        return AppPaths.homeDir.resolveChild(decodedStrings[43])
            .resolveChild(decodedStrings[60]).absolutePath
    }
    if (variableName == decodedStrings[74]) {
        return AppPaths.homeDir.resolveChild(decodedStrings[89]).absolutePath
    }
    return null
}

private val decodedStrings = decryptStrings()

val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern(decodedStrings[29]).withZone(ZoneId.systemDefault())

private val suffixPattern = Regex("${decodedStrings[33]}${if (PlatformInfo.isWindows()) decodedStrings[56] else ""}\$")

private val cleanupPattern = Regex(decodedStrings[16])

private val commentPattern = Regex(decodedStrings[88])

private val encodedCache = ConcurrentHashMap<File, String>()

private val defaultSettings = lazy(DefaultInstanceProvider)

val defaultInstance: ProductVersion get() = defaultSettings.value

fun digestBytes(data: ByteArray): ByteArray {
    val md = MessageDigest.getInstance(decodedStrings[65])
    return md.digest(data)
}

fun resolveEnv(variableName: String, fallback: String): String {
    return lookupEnv(variableName, fallback)
}

/**
 * Decodes the two packed string tables into one array of 101 entries.
 */
private fun decryptStrings(): Array<String> {
    val strings = arrayOfNulls<String>(101)
    var count = 0
    var data = ""
    var chunkLength = 26
    var key = 111
    var offset = -1
    var secondTable = false
    while (true) {
        offset++
        strings[count++] = decryptChunk(key, prepareChunk(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < data.length) {
            chunkLength = data[offset].code
            continue
        }
        if (secondTable) {
            break
        }
        secondTable = true
        data = ""
        chunkLength = 10
        key = 66
        offset = -1
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x54).toChar()
    }
    return chars
}

private fun decryptChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 10
            1 -> 113
            2 -> 32
            3 -> 68
            4 -> 6
            5 -> 69
            else -> 84
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
