package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.ok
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

private val strings: Array<String> = decodeStrings()

/**
 * Builds the string table from two encoded segments. Each segment is a run of chunks; the first chunk's
 * length is given separately and every following chunk is prefixed by its length character.
 */
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(109)
    var count = 0
    for ((encoded, key, firstLength) in listOf(Triple("", 68, 3), Triple("", 113, 8))) {
        var length = firstLength
        var start = 0
        while (true) {
            decoded[count++] = decodeChunk(key, toMaskedChars(encoded.substring(start, start + length)))
            start += length
            if (start >= encoded.length) break
            length = encoded[start].code
            start++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun toMaskedChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 79
            1 -> 70
            2 -> 113
            3 -> 76
            4 -> 44
            5 -> 33
            else -> 50
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(strings[23])
    .withZone(ZoneId.systemDefault())

private val fileNamePattern: Regex = Regex(strings[56] + (if (Globals.isWindows) strings[55] else "") + '$')
private val unsafeCharsPattern = Regex(strings[86])
private val separatorPattern = Regex(strings[52])

private val fingerprintCache = ConcurrentHashMap<File, String>()

val sharedState: AppState by lazy { AppState() }

val primaryDigest: MessageDigest by MessageDigestDelegate(strings[50])
val secondaryDigest: MessageDigest by MessageDigestDelegate(strings[100])

fun computeHash(data: ByteArray): ByteArray {
    val bytes = primaryDigest.digest(data)

    return bytes
}

/**
 * Calculates directory size by recursively going through its files.
 *
 * @param directory the directory to check
 * @return the size of all the files in the directory
 */
fun directorySize(directory: File): Long {
    var size = 0L
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun resolveChild(rootDirectory: File, relativePath: String): File {
    if (relativePath.contains(strings[25]) || relativePath.contains("")) throw IllegalStateException(
        strings[29] + relativePath
    )

    if (File(
            relativePath
        ).isAbsolute
    ) throw IllegalStateException(((strings[5] + relativePath)))

    val candidate = File(rootDirectory, relativePath)

    val resolvedCanonicalPath = candidate.canonicalPath
    val resolvedRootCanonicalPath = rootDirectory.canonicalPath

    if (!resolvedCanonicalPath.startsWith(resolvedRootCanonicalPath, Globals.isWindows)) {
        throw IllegalStateException(
            (
                    strings[83] +
                            resolvedCanonicalPath +
                            strings[12] +
                            rootDirectory.path +
                            '\''
            )
        )
    }

    return File(resolvedCanonicalPath)
}

fun File.resolveFile(path: String): File {
    return File(this, path)
}

/**
 * Returns true if it is a directory and is not empty.
 */
fun File.isNonEmptyDirectory(): Boolean {
    return isDirectory &&
            Files.newDirectoryStream(
                toPath(),
            ).iterator().hasNext()
}

/**
 * Copies the last-modified timestamp from a source file to a target file.
 * @param fromFile the file from which the timestamp is taken.
 * @param toFile the file that receives the timestamp.
 */
fun copyLastModified(fromFile: File, toFile: File) {
    val lastModified = fromFile.lastModified()

    if (lastModified >= 0) {
        toFile.setLastModified(lastModified)
    }
}

/**
 * Copies the tree structure of a source directory to a target directory.
 *
 * If copying fails, the error is logged and the tree is copied with [copyRecursively] instead.
 *
 * @param sourcePath the source directory.
 * @param targetPath the target directory.
 * @param preserveTimestamps whether to copy the last-modified timestamp of the source to the target -- false by default.
 */
fun copyTree(sourcePath: File, targetPath: File, preserveTimestamps: Boolean = false) {
    try {
        // If the source is a directory, ensure the target directory exists
        if (sourcePath.isDirectory && !targetPath.exists()) {
            targetPath.mkdirs()
        }

        // Iterate through the source directory
        sourcePath.walkTopDown().forEach { sourceFile ->
            // Compute the relative path of the file within the source directory
            val relativePath = sourceFile.toRelativeString(sourcePath)
            val destinationFile = targetPath.resolveFile(relativePath)

            // Copy files using Java NIO
            if (!sourceFile.isDirectory) {
                Files.copy(
                    sourceFile.toPath(),
                    destinationFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS,
                )
            } else {
                destinationFile.mkdirs()
            }
        }

        if (preserveTimestamps) {
            copyLastModified(sourcePath, targetPath)
        }
    } catch (e: Throwable) {
        Logger.error(
            e,
            strings[48] + sourcePath + strings[26] + targetPath + strings[75] + e.message + strings[9],
        )

        // Fallback: use Kotlin's copyRecursively
        sourcePath.copyRecursively(targetPath)
    }
}

fun deleteRecursively(path: File) {
    path.deleteRecursively()
}

fun formatBytes(bytes: Long, precision: Int = 0): String {
    return formatSize(bytes.toDouble(), precision)
}

/**
 * Receives a file size in bytes and returns a string representing the size converted to the nearest size class, rounded to the
 * requested decimal digits.
 *
 * @param volume is the file size in bytes.
 * @param precision specifies how many decimal digits after the floating point to show
 * @param withSpace an optional flag that selects the volume designations that are appended to the value; default `true`.
 */
fun formatSize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var size = volume
    val nameVolumes: List<String>
    if (withSpace) {
        nameVolumes = listOf(
            strings[68],
            strings[70],
            strings[37],
            strings[94]
        )
    } else {
        nameVolumes = listOf("", "", "", "")
    }

    for (volumeName in nameVolumes) {
        if (size < 1024) {
            return String.format(strings[24] + precision + 'f', size) + volumeName
        }
        size /= 1024.0
    }

    return String.format(strings[28] + precision + 'f', size) + if (withSpace) strings[79] else ""
}

/**
 * Returns a boolean indicating whether the provided filename matches the file name pattern and is between 1 and 140 characters
 * in length.
 */
fun isValidFileName(filename: String): Boolean {
    if (filename.isEmpty()) return false
    if (filename.length > 140) return false

    return fileNamePattern.matches(filename)
}

/**
 * Finds the only feed item with the given ID in the provided list, or null if there is none or more than one.
 */
fun findFeedItemById(localDetectedFeed: List<FeedItem>, vsId: String): FeedItem? {
    var found: FeedItem? = null
    var alreadyFound = false
    localDetectedFeed.forEach {
        if (it.name == vsId) {
            if (alreadyFound) {
                return null
            }
            found = it
            alreadyFound = true
        }
    }

    return if (alreadyFound) found else null
}

/**
 * Moves a file or directory to a new location.
 *
 * A plain rename is tried first, then on Windows a native move; otherwise the source is copied to the target
 * location and then removed from the source location.
 *
 * @param copyAsLastAttempt determines whether copying and removing is tried when moving fails.
 */
fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) return

    if (Globals.isWindows) {
        val moved = Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1L))
        if (moved) return

        Logger.c(strings[80] + sourcePath + strings[101] + targetPath + strings[60] + ok.a())
    }

    if (!copyAsLastAttempt) {
        throw Exception(strings[93] + sourcePath + strings[101] + targetPath)
    } else {
        try {
            copyTree(sourcePath, targetPath, true)
            sourcePath.deleteRecursively()
        } catch (e: Throwable) {
            throw Exception(
                strings[89] + sourcePath + strings[101] + targetPath + strings[60] + e.message,
                e
            )
        }
    }
}

/**
 * Returns the only file in the given directory or throws [IllegalStateException] if the directory contains more that one.
 *
 * @param directory the directory to check for files
 * @throws IllegalStateException in case the directory cannot be listed, is empty or has more than one file in it
 */
fun getOnlyFile(directory: File): File {
    val files = directory.listFiles(FilenameFilter { _, name -> !name.startsWith(".") })
    if (files == null) {
        throw IllegalStateException(strings[15] + directory + strings[77])
    }
    if (files.isEmpty()) {
        throw IllegalStateException(strings[10] + directory + '\'')
    }
    if (files.size > 1) {
        throw IllegalStateException(
            strings[21] + directory + strings[38] + files.joinToString(
                transform = File::absolutePath
            )
        )
    }

    return files.single()
}

/**
 * Reads JSON data from a byte array and returns it as a [JsonObject].
 *
 * @param buf the bytes from which JSON data is read.
 * @param contextMoniker a name describing where the data comes from.
 */
fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    return ByteArrayInputStream(buf).use { stream ->
        JsonCodec.readJsonObject(stream)
    }
}

/**
 * Converts a [JsonObject] to its JSON string representation.
 *
 * @return the JSON string representation of the [JsonObject].
 */
fun toJsonString(json: JsonObject): String {
    return JsonCodec.toJsonString(json)
}

/**
 * Reads a properties file and returns a map of key-value pairs.
 *
 * @param file The properties file to read.
 * @return A map containing the key-value pairs from the properties file.
 */
fun readProperties(file: File): Map<String, String> {
    val properties = LinkedHashMap<String, String>()

    if (!file.exists()) {
        return properties
    }

    for (line in file.readLines()) {
        if (line.startsWith("") || line.isEmpty()) {
            continue
        }

        // A matching line other than the expected one ends the reading
        if (separatorPattern.matchEntire(line) != null) {
            if (line == strings[2]) {
                continue
            }
            break
        }

        val parts = line.split(*charArrayOf(), limit = 2)

        if (parts.size != 2) {
            Logger.b(strings[40] + file + strings[84] + line)
            continue
        }

        properties[parts[0]] = parts[1]
    }

    return properties
}

/**
 * Returns the canonical path of the given file; outside Windows the base directory part is removed from it.
 */
fun toCanonicalRelativePath(path: File): String {
    val value = path.canonicalPath

    return if (Globals.isWindows) value else value.replace(AppDirectories.baseDir.canonicalPath, "")
}

fun toRelativePath(path: String): String {
    val replaced = path.replace(strings[66], AppDirectories.baseDir.canonicalPath)
        .replace(strings[74], "")
        .replace(strings[58], "")

    return toCanonicalRelativePath(File(replaced))
}

private fun getDefaultPath(name: String): String? {
    return when (name) {
        strings[46] ->
            AppDirectories.baseDir.resolveFile(strings[8]).absolutePath
        strings[81] ->
            AppDirectories.baseDir.resolveFile(strings[17])
                .resolveFile(strings[41])
                .absolutePath

        strings[1] ->
            AppDirectories.baseDir.resolveFile(strings[72])
                .absolutePath
        else -> null
    }
}

fun detectProtocol(remoteUrl: String): String? = when {
    remoteUrl.startsWith(strings[30]) -> strings[78]
    remoteUrl.startsWith(strings[61]) -> strings[0]
    remoteUrl.startsWith(strings[76]) -> strings[35]
    remoteUrl.startsWith(strings[18]) -> strings[22]
    else -> null
}

private fun getEnvOrDefault(name: String, default: String): String {
    if (Globals.isWindows && name == strings[43]) {
        return System.getenv(strings[45])
    }
    return System.getenv(name) ?: getDefaultPath(name) ?: default
}

fun getFileFingerprint(exePath: File): String {
    return fingerprintCache.getOrPut(exePath) {
        val iconContents = try {
            BinaryFiles.readExecutableIcon(exePath) ?: return ""
        } catch (t: Throwable) {
            Logger.c(t, strings[108] + exePath)
            return ""
        }

        val type = if (BinaryFiles.isPngData(iconContents)) {
            strings[39]
        } else {
            strings[31]
        }
        strings[73] + type + strings[90] + Base64.getEncoder().encodeToString(iconContents)
    }
}

fun sanitizeFileName(string: String) =
    if (string.isEmpty()) ""
    else unsafeCharsPattern.replace(string, "").trimStart(*charArrayOf()).trimEnd(*charArrayOf()).take(90)

fun ByteArray?.toHexString(): String {
    return this?.joinToString("") { "%02x".format(it) } ?: ""
}

fun URI.parseQuery(): Map<String, String> {
    return query
        ?.split("")
        ?.map { it.split("").map { part: String -> URLDecoder.decode(part, Charsets.UTF_8) } }
        ?.filter { it.size == 2 }
        ?.associate { it[0] to it[1] } ?: emptyMap()
}

fun normalizeSeparators(path: String): String {
    val replaced = Regex(strings[92]).replace(path) { "/" }
    return Regex(strings[7]).replace(replaced) { "" }
}

fun <T> List<T>.areListsEqual(other: List<T>): Boolean {
    if (this.size != other.size) return false

    val zipIterator = zip(other)

    for (item in zipIterator) {
        if (item.first != item.second) return false
    }

    return true
}
