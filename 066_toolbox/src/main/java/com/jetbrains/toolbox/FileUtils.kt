/*
 * Provides top-level helpers for file trees, sizes, file names, confined paths, key-value files,
 * JSON, executable icon data URLs and environment-based paths. Almost every literal comes from the
 * strings array, which decodeStringTable fills once when the file initializes. The regexes,
 * formatter and digests declared after it read from it, so they must stay below it. moveFile tries
 * rename first, then the Windows call, then copyDirectory followed by h on the source. installRoot
 * is mutable shared state, read and written only through its getter and setter.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.oi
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
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.b.e
import kotlin.h.d
import kotlin.h.h
import org.tinylog.kotlin.Logger

private var installRoot: String? = null

private val strings = decodeStringTable()

val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(strings[57]).withZone(ZoneId.systemDefault())

/**
 * The strings[86] part is added only on Windows, and the pattern is then anchored at the end with
 * $.
 */
private val fileNameRegex: Regex = Regex("${strings[92]}${if (OsType.isWindows) strings[86] else ""}$")

private val textCleanupRegex: Regex = Regex(strings[18])

private val invalidCharRegex: Regex = Regex(strings[64])

/**
 * Only successful results are stored, because a failed read returns from getExeDataUrl before
 * getOrPut can insert anything.
 */
private val exeDataUrlCache = ConcurrentHashMap<File, String>()

val store: Store by lazy { Store() }

val primaryDigest: MessageDigest by Md5Hasher(strings[105])

val secondaryDigest: MessageDigest by Md5Hasher(strings[60])

fun File.resolveFile(path: String): File {
    return File(this, path)
}

fun File.isNonEmptyDirectory(): Boolean {
    if (!isDirectory) return false
    // Only the first entry is requested, so a large directory is not listed in full; use closes
    // the stream.
    return Files.newDirectoryStream(toPath()).use { it.iterator().hasNext() }
}

/**
 * An empty list, or one with no item whose getDisplayName equals vsId, returns null.
 */
fun findFeedItemByVsId(localDetectedFeed: List<InstalledItem>, vsId: String): InstalledItem? {
    var found: InstalledItem? = null
    var matched = false

    // Only a single match counts; more than one yields null
    for (item in localDetectedFeed) {
        if (item.getDisplayName() == vsId) {
            if (matched) return null
            found = item
            matched = true
        }
    }
    return if (matched) found else null
}

fun copyLastModified(fromFile: File, toFile: File) {
    val ts = fromFile.lastModified()
    // File.lastModified gives 0 for a missing file, and setLastModified rejects negative values;
    // the guard keeps negatives away from it.
    if (ts >= 0) toFile.setLastModified(ts)
}

fun copyDirectory(sourcePath: File, targetPath: File, preserveAttributes: Boolean = false) {
    try {
        // The root target is created up front; each entry is then placed at the same relative path
        // under targetPath.
        if (sourcePath.isDirectory && !targetPath.exists()) {
            targetPath.mkdirs()
        }

        val tree = sourcePath.d()
        val iter = tree.iterator()

        while (iter.hasNext()) {
            val source = iter.next()
            val relative = source.toRelativeString(sourcePath)
            val dest = targetPath.resolveFile(relative)

            if (!source.isDirectory) {
                // NOFOLLOW_LINKS copies a symbolic link as a link rather than its target. Without
                // REPLACE_EXISTING, an existing destination file throws, which sends the copy into
                // the fallback below.
                Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            } else {
                dest.mkdirs()
            }
        }
        // Only the top directory's timestamp is set here; copied files already keep theirs through
        // COPY_ATTRIBUTES.
        if (preserveAttributes) {
            copyLastModified(sourcePath, targetPath)
        }
    } catch (ex: Throwable) {
        Logger.error(ex, strings[32] + sourcePath + strings[2] + targetPath + strings[35] + ex.message + strings[106])
        // After logging, the whole tree is copied again with copyRecursively, and any exception it
        // throws reaches the caller.
        sourcePath.copyRecursively(targetPath)
    }
}

fun directorySize(directory: File): Long {
    var size = 0L
    // Only visitFile adds bytes, so directories add nothing. The default visitFileFailed rethrows,
    // so one unreadable entry aborts the whole sum.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun formatBytes(bytes: Long, precision: Int = 0): String {
    return formatSize(bytes.toDouble(), precision)
}

/**
 * Each unit step divides by 1024. For example, 1536 passes the first unit, becomes 1.5 and is
 * printed with the second suffix. With withSpace false, every suffix is empty.
 */
fun formatSize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var size = volume
    val units = if (withSpace) {
        listOf(strings[40], strings[58], strings[67], strings[73])
    } else {
        listOf("", "", "", "")
    }
    for (unit in units) {
        if (size < 1024) {
            return String.format("${strings[69]}${precision}f", size) + unit
        }
        size /= 1024
    }
    // This line is reached only for values of 1024 or more of the last unit, and it uses its own
    // format prefix and suffix.
    return String.format("${strings[61]}${precision}f", size) + if (withSpace) strings[7] else ""
}

fun isValidFileName(filename: String): Boolean {
    if (filename.isEmpty()) return false
    // Empty names and names longer than 140 characters are rejected before the regex runs.
    if (filename.length > 140) return false
    return fileNameRegex.a(filename)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) return
    if (OsType.isWindows) {
        // 1 = MOVEFILE_REPLACE_EXISTING
        val success = Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1))
        if (success) return else Logger.c(strings[1] + sourcePath + strings[88] + targetPath + strings[13] + oi.a())
    }
    // When copying is not allowed, a failed rename ends the method here.
    if (!copyAsLastAttempt) throw Exception(strings[51] + sourcePath + strings[2] + targetPath)
    try {
        // The copy asks copyDirectory to preserve the root timestamp, and the source is handled by
        // h only after the copy returns. A failure in either step is wrapped with the original as
        // cause.
        copyDirectory(sourcePath, targetPath, true)
        sourcePath.h()
    } catch (ex: Throwable) {
        throw Exception(strings[89] + sourcePath + strings[2] + targetPath + strings[35] + ex.message, ex)
    }
}

fun resolveInside(rootDirectory: File, relativePath: String): File {
    if (relativePath.d(strings[45]) || relativePath.d("")) {
        throw IllegalStateException(strings[100] + relativePath)
    }

    // Absolute paths are rejected, since File(root, path) would not keep them under the root.
    if (File(relativePath).isAbsolute) throw IllegalStateException(strings[87] + relativePath)

    // Canonicalizing both sides resolves .. segments and links before the check. For example, root
    // /a with x/../../b becomes /b.
    val candidate = File(rootDirectory, relativePath).canonicalPath
    val parent = rootDirectory.canonicalPath

    // The resolved path must stay below the root directory
    if (!candidate.b(parent, OsType.isWindows)) {
        throw IllegalStateException(strings[34] + candidate + strings[52] + rootDirectory.path + '\'')
    }

    return File(candidate)
}

fun findSingleFile(directory: File): File {
    // The filter keeps only regular files, so subdirectories do not count toward the single-file
    // rule.
    val files = directory.listFiles { dir, name -> File(dir, name).isFile }

    // listFiles returns null when the path is not a directory or cannot be read; that case reaches
    // the final throw.
    if (files != null) {
        if (files.isEmpty()) {
            throw IllegalStateException(strings[81] + directory + '\'')
        }
        if (files.size > 1) {
            throw IllegalStateException(strings[84] + directory + strings[80] + files.joinToString { it.name })
        }

        return files.e()
    }

    throw IllegalStateException(strings[70] + directory + strings[78])
}

fun deleteFile(path: File) {
    path.h()
}

fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    // use closes the stream even when readStream throws.
    ByteArrayInputStream(buf).use {
        return JsonHelper.readStream(it)
    }
}

fun toJsonString(json: JsonObject): String {
    return JsonHelper.serialize(json)
}

fun readProperties(file: File): Map<String, String> {
    // A LinkedHashMap keeps the file's line order. A repeated key overwrites its value but keeps
    // its first position.
    val map = LinkedHashMap<String, String>()

    // A missing file yields an empty map rather than an error.
    if (!file.exists()) return map

    for (line in file.readLines()) {
        if (line.a("")) continue
        if (line.isEmpty()) continue
        // A line matching invalidCharRegex stops parsing and returns what has been read so far.
        // The only exception is the exact line strings[6], which is skipped.
        if (invalidCharRegex.matchEntire(line) != null) {
            if (line == strings[6]) {
                continue
            }
            return map
        }

        // With limit 2, any further separators stay inside the value.
        val segments = line.split(*charArrayOf(), limit = 2)

        // Lines that do not split into key and value are logged and skipped, and parsing
        // continues.
        if (segments.size != 2) {
            Logger.b(strings[74] + file + strings[33] + line)
            continue
        }

        map[segments[0]] = segments[1]
    }

    return map
}

fun toAppRelativePath(s: String): String {
    val userHome = AppContext.instance.userHome.canonicalPath
    val normalized = s
        .replace(strings[21], userHome)
        .replace(strings[79], "")
        .replace(strings[65], "")

    // After the substitutions, the result goes through getCanonicalRelativePath, which strips the
    // home prefix except on Windows.
    return getCanonicalRelativePath(File(normalized))
}

fun getExeDataUrl(exePath: File): String {
    return exeDataUrlCache.getOrPut(exePath) {
        val data = try {
            ExeIconReader.readIcon(exePath)
        } catch (ex: Throwable) {
            Logger.c(ex, strings[83] + exePath)
            return ""
        } ?: return ""

        // The MIME part depends on whether ExeIconReader.isPng recognizes the bytes. The URL is
        // the prefix, the MIME type, a separator and the Base64 icon.
        val mime = if (ExeIconReader.isPng(data)) strings[53] else strings[28]
        strings[99] + mime + strings[43] + Base64.getEncoder().encodeToString(data)
    }
}

fun platformForUrl(remoteUrl: String): String? {
    // Checks run in order and the first match wins; a URL matching none gives null.
    return when {
        remoteUrl.a(strings[42]) -> strings[38]
        remoteUrl.a(strings[59]) -> strings[10]
        remoteUrl.a(strings[94]) -> strings[29]
        remoteUrl.a(strings[9]) -> strings[68]
        else -> null
    }
}

fun normalizeText(string: String): String {
    if (string.isEmpty()) return ""
    return string.replace(textCleanupRegex, "")
        .b(*charArrayOf())
        .c(*charArrayOf())
        .d(90)
}

val ByteArray?.bytesToText: String
    get() {
        // Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1
        // gives ff. A null array gives an empty string.
        val str = this?.joinToString("") { byte -> String.format("%02x", byte) }
        return str ?: ""
    }

fun <T> List<T>.sameElements(other: List<T>): Boolean {
    // zip stops at the shorter list, so without this check [1, 2] and [1] would compare equal.
    if (size != other.size) return false
    return (this zip other).all { it.a() == it.b() }
}

fun URI.parseQuery(): Map<String, String> {
    // A URI without a query gives an empty map. Parts that do not split into exactly two pieces
    // are dropped, and for repeated keys associateBy keeps the last value.
    return query?.split("")
        ?.mapNotNull { part ->
            part.split("")
                .map { URLDecoder.decode(it, Charsets.a) }
                .takeIf { it.size == 2 }
        }
        ?.associateBy({ it[0] }, { it[1] })
        ?: emptyMap()
}

fun sanitizeFileName(path: String): String {
    // Both patterns replace every match with an underscore, the first pattern before the second.
    return path
        .replace(Regex(strings[31])) { "_" }
        .replace(Regex(strings[16])) { "_" }
}

private fun getEnv(envName: String, defaultValue: String): String {
    // On Windows, the name strings[93] is read from a different variable, with no default
    // fallback.
    if (OsType.isWindows) {
        if (envName == strings[93]) {
            return System.getenv(strings[20])
        }
    }

    // The lookup order is the environment value, then a path under the user home, then the
    // caller's default.
    return System.getenv(envName) ?: getDefaultPath(envName) ?: defaultValue
}

private fun getDefaultPath(envName: String): String? {
    // Only these three names map to paths under the user home; any other name gives null.
    when (envName) {
        strings[49] -> return AppContext.instance.userHome.resolveFile(strings[108]).absolutePath
        strings[17] -> return AppContext.instance.userHome.resolveFile(strings[19]).resolveFile(strings[25]).absolutePath
        strings[104] -> return AppContext.instance.userHome.resolveFile(strings[46]).absolutePath
    }
    return null
}

fun hashBytes(data: ByteArray): ByteArray {
    // The digest is the primaryDigest delegate, created from strings[105] by Md5Hasher.
    return primaryDigest.digest(data)
}

fun getInstallRoot(): String? {
    return installRoot
}

fun setInstallRoot(root: String?) {
    // No synchronization is used; decodeStringTable also resets the value to null during
    // initialization.
    installRoot = root
}

fun getCanonicalRelativePath(file: File): String {
    val fixedPathNames = file.canonicalPath
    // Windows keeps the full canonical path. Elsewhere, every occurrence of the canonical home
    // text is removed, so /home/u/x becomes /x.
    return if (OsType.isWindows) {
        fixedPathNames
    } else {
        fixedPathNames.replace(AppContext.instance.userHome.canonicalPath, "")
    }
}

// Decodes the obfuscated string table: length-prefixed chunks, each XOR-decoded with its own key
private fun decodeStringTable(): Array<String> {
    var currentIndex = ""
    var currentXorKey = '\r'
    @Suppress("UNCHECKED_CAST")
    val stringTable = arrayOfNulls<String>(109) as Array<String>
    var stringTableIndex = 0
    var stringTableLength = "".length
    setInstallRoot(null)
    var i = -1
    outer@ while (true) {
        var key = 56
        i++
        var chunk = currentIndex.substring(i, i + currentXorKey.code)
        var secondPass = false
        while (true) {
            // Each chunk's length is the character just before it. The first sequence is decoded
            // with key 56 and the second with key 41.
            stringTable[stringTableIndex++] = buildString(key, prepareKey(chunk))
            i += currentXorKey.code
            if (!secondPass) {
                if (i < stringTableLength) {
                    currentXorKey = currentIndex[i]
                    continue@outer
                }
                currentIndex = ""
                stringTableLength = "".length
                currentXorKey = '\u0010'
                i = -1
            } else {
                if (i >= stringTableLength) break@outer
                currentXorKey = currentIndex[i]
            }
            key = 41
            i++
            chunk = currentIndex.substring(i, i + currentXorKey.code)
            secondPass = true
        }
    }

    return stringTable
}

private fun prepareKey(key: String): CharArray {
    val data = key.toCharArray()
    // A one-character chunk gets an extra XOR with 24 before buildString.
    if (data.size < 2) data[0] = Char(data[0].code xor 24)
    return data
}

private fun buildString(iteration: Int, data: CharArray): String {
    var dataIndex = 0
    while (dataIndex < data.size) {
        // The mask repeats every seven positions and is XORed with the pass key. The result is
        // interned.
        val xorMask = when (dataIndex % 7) {
            0 -> 59
            1 -> 53
            2 -> 58
            3 -> 77
            4 -> 122
            5 -> 65
            else -> 24
        }
        data[dataIndex] = Char(data[dataIndex].code xor (iteration xor xorMask))
        dataIndex++
    }
    return String(data).intern()
}
