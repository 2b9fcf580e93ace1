/*
 * Helpers for files, paths, strings, sizes and byte data, with a string table decoded once when
 * the file is loaded. The regexes, formatter patterns, messages and lookup names all index into
 * that table, so `strings` must be filled before any of them is built. File helpers copy, move,
 * resolve and measure directory trees, and fall back to slower paths when a faster one fails.
 * Encoded file contents are cached per `File` in a shared concurrent map.
 */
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
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

private val strings: Array<String> = decodeStrings()

// The string table is stored as two blocks of length-prefixed chunks, each block with its own key.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    // Holds 99 entries. `index` advances once per decoded chunk, across both blocks.
    val result = arrayOfNulls<String>(99)
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = 15
    var position = -1
    var key = 38
    var lastBlock = false
    while (true) {
        // Skips the length character in front of each chunk. The first chunk has no prefix, so
        // `position` starts at -1 and lands on 0.
        position++
        val chunk = encoded.substring(position, position + chunkLength)
        result[index++] = decodeChunk(key, unmaskSingleChar(chunk))
        position += chunkLength
        if (position < length) {
            // The character right after a chunk gives the length of the next one.
            chunkLength = encoded[position].code
            continue
        }
        if (lastBlock) {
            break
        }
        encoded = ""
        length = encoded.length
        // The second block starts with a 32-character chunk and its own key; `lastBlock` makes the
        // loop stop at that block's end.
        chunkLength = ' '.code
        position = -1
        key = 67
        lastBlock = true
    }
    return result as Array<String>
}

private fun unmaskSingleChar(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get this extra XOR; longer chunks come back unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        // The mask cycles every 7 characters and is combined with the block key. For example, key
        // 38 at idx 8 uses 38 xor 28 = 58.
        val mask = when (idx % 7) {
            0 -> 54
            1 -> 28
            2 -> 66
            3 -> 118
            4 -> 107
            5 -> 106
            else -> 21
        }
        chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(strings[47]).withZone(ZoneId.systemDefault())

/**
 * The trailing '$' anchors the match at the end of the name, and on Windows an extra fragment is
 * added before it.
 */
private val validNamePattern = Regex(
    strings[3] + (if (PlatformInfo.isWindows) strings[14] else "") + '$'
)

private val sanitizeNameRegex =
    Regex(strings[9])

private val propertySeparatorRegex =
    Regex(strings[97])

private val digestCache = ConcurrentHashMap<File, String>()

val sharedResource: SharedResource by lazy { SharedResource() }

fun String.sanitize(): String {
    if (isEmpty()) return ""
    // Every match of `sanitizeNameRegex` is removed and the result is capped at 90 characters, so
    // a 100-character name keeps its first 90.
    return replace(sanitizeNameRegex, "").trimStart(*charArrayOf()).trimEnd(*charArrayOf()).take(90)
}

val String.isValidFileName: Boolean
    get() =
        when {
            // Empty names and names over 140 characters fail before the regex runs.
            isEmpty() ||
                length > 140 ||
                !validNamePattern.containsMatchIn(this)
            ->
                false

            else -> true
        }


val Instant.isAfterEpoch: Boolean
    get() = isAfter(Instant.EPOCH)

fun String.expandVariables(): String {
    // Two passes with different patterns, where group 1 is the variable name. The second pass runs
    // on the first pass's output, so a substituted value can be expanded again. Unresolved names
    // keep their original matched text.
    val firstPass = Regex(strings[16]).replace(this) { environmentValue(it.groupValues[1], it.value) }
    return Regex(strings[5]).replace(firstPass) { environmentValue(it.groupValues[1], it.value) }
}

private fun environmentValue(name: String, default: String): String {
    if (PlatformInfo.isWindows && name == strings[60]) {
        return System.getenv(strings[81])
    }
    // Lookup order is the environment, then the known-directory fallback, then the untouched
    // match.
    return System.getenv(name) ?: knownDirectory(name) ?: default
}

// Fallback locations for a few names that have no environment value.
private fun knownDirectory(name: String): String? =
    when (name) {
        strings[69] -> AppPaths.homeDir.resolveFile(strings[36]).absolutePath
        strings[40] -> AppPaths.homeDir.resolveFile(strings[71]).resolveFile(strings[56]).absolutePath
        strings[27] -> AppPaths.homeDir.resolveFile(strings[12]).absolutePath
        else -> null
    }

/**
 * A null query gives an empty map. Pieces that don't split into exactly two decoded parts are
 * dropped, and for a repeated key the last value wins.
 */
fun URI.parseQueryParams(): Map<String, String> =
    query
        ?.split("")
        ?.mapNotNull { part ->
            part.split("").map { URLDecoder.decode(it, Charsets.UTF_8) }.takeIf { it.size == 2 }
        }
        ?.associateBy({ it[0] }, { it[1] })
        ?: emptyMap()

fun <T> List<T>.equalTo(other: List<T>): Boolean =
    size == other.size &&
        zip(other).all { it.first == it.second }

fun File.resolveFile(path: String): File = File(this, path)

fun File.isNonEmptyDirectory(): Boolean =
    if (!isDirectory) false
    else Files.newDirectoryStream(toPath()).iterator().hasNext()

/**
 * Returns null when no descriptor or more than one has this name.
 */
fun List<ProductDescriptor>.findUniqueByName(name: String): ProductDescriptor? =
    filter { it.name == name }.singleOrNull()

fun File.copyLastModified(target: File) {
    val time = lastModified()
    // Only non-negative timestamps are applied to the target.
    if (time >= 0L) target.setLastModified(time)
}

fun File.copyTree(target: File, withTimestamp: Boolean = false) {
    try {
        if (isDirectory && !target.exists()) {
            target.mkdirs()
        }

        // Walks parent-first, so each directory is created before its contents. The root's
        // relative path is empty, so it maps to `target` itself. Files are copied with their
        // attributes, and symlinks are copied as links.
        walkTopDown().forEach {
            val relPath = it.toRelativeString(this)
            val destination = target.resolveFile(relPath)
            if (!it.isDirectory) {
                Files.copy(it.toPath(), destination.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            } else {
                destination.mkdirs()
            }
        }

        if (withTimestamp) {
            // Only the root's timestamp is copied; nested directories keep the time they were
            // created.
            copyLastModified(target)
        }
    } catch (e: Throwable) {
        W7.i.d(e, strings[53] + this + strings[49] + target + strings[54] + e.message + strings[11])
        // Any failure is logged and the whole tree is retried with `copyRecursively`, on top of
        // whatever was already copied.
        copyRecursively(target)
    }
}

fun File.computeSize(): Long {
    val counter = Ref.LongRef()
    counter.element = 0L
    // The visitor updates `counter`, and its final value is the result.
    Files.walkFileTree(toPath(), DirectorySizeCounter(counter))
    return counter.element
}

fun Long.humanReadableByteCount(decimals: Int = 0): String =
    toDouble().humanReadableSize(decimals)

fun Double.humanReadableSize(decimals: Int = 0, useSiPrefix: Boolean = true): String {
    var value = this
    val units = if (useSiPrefix) listOf(strings[64], strings[44], strings[25], strings[88]) else listOf("", "", "", "")
    for (unit in units) {
        // Divides by 1024 per unit until the value drops below 1024. For example, 3,000,000
        // becomes 2929.69 and then 2.86, formatted with the third unit. `decimals` becomes the
        // precision of the format.
        if (value < 1024) return String.format(strings[26] + decimals + 'f', value) + unit
        value /= 1024
    }
    // Reached only when the value is still at least 1024 after four divisions.
    return String.format(strings[74] + decimals + 'f', value) + if (useSiPrefix) strings[42] else ""
}

fun File.moveFile(target: File, allowCrossVolume: Boolean = true) {
    val moved = renameTo(target)
    if (moved) return

    // Flag 1 is MOVEFILE_REPLACE_EXISTING, so an existing target is overwritten.
    if (PlatformInfo.isWindows && Kernel32.INSTANCE.MoveFileEx(canonicalPath, target.canonicalPath, WinDef.DWORD(1L))) {
        return
    }

    if (!allowCrossVolume) {
        throw Exception(strings[13] + this + strings[84] + target)
    }

    try {
        // The source is deleted only after the copy finishes without throwing. A failure in either
        // step is wrapped with both paths and the cause.
        copyTree(target, withTimestamp = true)
        deleteRecursively()
    } catch (e: Throwable) {
        throw Exception(strings[61] + this + strings[49] + target + strings[90] + e.message, e)
    }
}

// Resolves a relative path and refuses results that end up outside this directory.
fun File.resolveInside(path: String): File {
    if (strings[58] in path || path.contains("")) {
        throw IllegalStateException(strings[93] + path)
    }
    // Absolute paths are refused before any resolution.
    if (File(path).isAbsolute) {
        throw IllegalStateException(strings[35] + path)
    }

    // Both sides are canonicalized so `..` segments and links are resolved before the prefix
    // check. On Windows the check ignores case.
    val childPath = File(this, path).canonicalPath
    val parentPath = canonicalPath

    if (!childPath.startsWith(parentPath, ignoreCase = PlatformInfo.isWindows)) {
        throw IllegalStateException(strings[57] + childPath + strings[21] + this.path + '\'')
    }
    return File(childPath)
}

fun File.findOnlyChild(): File {
    // `listFiles` returns null if this is not a directory or can't be read.
    val subdirs = listFiles(PrefixedDirectoryFilter)
        ?: throw IllegalStateException(strings[86] + this + strings[10])

    // Exactly one matching child is required; zero or several both throw, and the several case
    // lists their names.
    return when {
        subdirs.isEmpty() ->
            throw IllegalStateException(strings[68] + this + '\'')

        subdirs.size > 1 ->
            throw IllegalStateException(
                strings[20] + this + strings[98] + subdirs.joinToString(
                    transform = FileNameGetter
                )
            )

        else ->
            subdirs.first()
    }
}

fun File.deleteFile() {
    // The Boolean result of the deletion is discarded.
    deleteRecursively()
}

fun ByteArray?.toHexString(): String =
    this?.joinToString(separator = "", transform = ByteToHex) ?: ""

fun ByteArray.decodeStream(source: String): fR =
    ByteArrayInputStream(this).use { ConfigCodec.decodeStream(it) }

fun fR.encodeToString(): String =
    ConfigCodec.encodeToString(this)

// Reads key/value lines; a separator line other than strings[0] ends the section.
fun File.toPropertyMap(): Map<String, String> {
    val result = mutableMapOf<String, String>()

    for (line in readLines()) {
        if (line.startsWith("") || line.isEmpty()) continue
        // Separator lines never become entries. The one equal to `strings[0]` is skipped, and any
        // other returns what has been read so far.
        if (propertySeparatorRegex.matchEntire(line) != null) {
            if (line == strings[0]) continue
            return result
        }

        // A limit of 2 keeps later separators inside the value. A repeated key is overwritten by
        // the later line.
        val split = line.split(*charArrayOf(), limit = 2)
        if (split.size != 2) {
            W7.i.c(strings[31] + this + strings[59] + line)
        } else {
            result.put(split[0], split[1])
        }
    }

    return result
}

fun String.toRelativePath(): String {
    // Replaces one token with the home path and deletes two others before converting.
    val cleaned = replace(strings[72], AppPaths.homeDir.canonicalPath)
        .replace(strings[51], "")
        .replace(strings[28], "")

    return File(cleaned).relativePathOf()
}

fun File.relativePathOf(): String {
    val canonical = canonicalPath
    return if (!PlatformInfo.isWindows) {
        // Outside Windows every occurrence of the home path is removed, so `/home/u/x` becomes
        // `/x` when home is `/home/u`.
        canonical.replace(AppPaths.homeDir.canonicalPath, "")
    } else {
        canonical
    }
}

fun File.encodeFileContent(): String =
    digestCache.getOrPut(this) {
        // The `return ""` exits the whole function from inside the inline `getOrPut`, so a missing
        // icon is not cached. A read failure, by contrast, caches a string built from empty bytes.
        val content = try {
            PlatformPaths.getLargestIcon(this) ?: return ""
        } catch (e: Throwable) {
            W7.i.c(e, strings[46] + this)
            byteArrayOf()
        }

        // The type label depends on whether the bytes look like PNG data.
        val mimeType = if (PlatformPaths.isPngData(content)) strings[33] else strings[2]
        strings[94] + mimeType + strings[43] + Base64.getEncoder().encodeToString(content)
    }

fun String.extractUriScheme(): String? {
    return when {
        // Prefixes are tested in order and the first match wins. Anything else gives null.
        startsWith(strings[73]) -> strings[66]
        startsWith(strings[45]) -> strings[89]
        else -> null
    }
}

fun ByteArray.hash(): ByteArray =
    MessageDigest.getInstance(strings[22]).digest(this)
