/*
 * Provides shared file-system helpers as one singleton: recursive copy, move with fallbacks,
 * directory size and size formatting, name checks and cleanup, confined path resolution, key-value
 * file parsing, path and environment-variable expansion, and a per-file Base64 content cache.
 * Messages, regex patterns, unit labels and lookup keys are read from a string table filled once
 * in the initializer, and the date formatter and regexes are built from it. moveFile falls back to
 * copyRecursively, which uses resolveChild and copyLastModified. Environment expansion goes
 * through resolveEnvOrDefault and then resolveKnownDirectory, which builds folders under
 * AppPaths.baseDir().
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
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
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.a.W7

object FileCopier {
    private val dateFormatter: DateTimeFormatter
    /**
     * Used only by isValidName; on Windows the pattern gets one extra fragment before the end
     * anchor.
     */
    private val validNameRegex: Regex
    /**
     * Every match is deleted from the name by sanitizeFileName.
     */
    private val invalidNameCharsRegex: Regex
    /**
     * In readKeyValueFile, a line matching this pattern either is skipped or ends parsing.
     */
    private val headerRegex: Regex
    /**
     * Keyed by File, whose equality is path-based; entries are never removed, so a file's content
     * is encoded once per process even if it later changes on disk.
     */
    private val encodedContentCache: ConcurrentHashMap<File, String>
    /**
     * Created on the first getSettings call; the default lazy mode synchronizes that first
     * creation.
     */
    private val settings: Settings by lazy { Settings() }
    /**
     * Read by fixed index throughout the object, so each index must match the position the
     * initializer assigns.
     */
    private val strings: Array<String>

    init {
        // Decodes the string table; every chunk after the first of a part is preceded by its length.
        val table = arrayOfNulls<String>(99)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 14
        var offset = -1
        // Parts of the first source are decoded with key 42 and a starting chunk length of 14.
        // When that source runs out, the loop switches to a second source with chunk length 13 and
        // key 115, and it ends once that source is consumed.
        outer@ while (true) {
            var key = 42
            offset++
            var part = data.substring(offset, offset + chunk)
            var stage = -1
            while (true) {
                val decoded = xorDecode(key, toChars(part))
                table[count++] = decoded
                offset += chunk
                if (stage == 0) {
                    if (offset >= length) {
                        break@outer
                    }
                    chunk = data[offset].code
                } else {
                    if (offset < length) {
                        chunk = data[offset].code
                        continue@outer
                    }
                    data = ""
                    length = data.length
                    chunk = 13
                    offset = -1
                }
                key = 115
                offset++
                part = data.substring(offset, offset + chunk)
                stage = 0
            }
        }
        @Suppress("UNCHECKED_CAST")
        val decodedTable = table as Array<String>
        // Must be set before the formatter and regexes below, because they index into it.
        strings = decodedTable
        // The system default zone lets the formatter handle an Instant, which carries no zone of
        // its own.
        dateFormatter = DateTimeFormatter.ofPattern(strings[52])
            .withZone(ZoneId.systemDefault())
        validNameRegex = Regex(strings[26] + (if (PlatformInfo.Companion.isWindows) strings[82] else "") + '$')
        invalidNameCharsRegex = Regex(strings[29])
        headerRegex = Regex(strings[73])
        encodedContentCache = ConcurrentHashMap()
    }

    /**
     * A one-character part has its character XORed with 0x14 before the main decode, while longer
     * parts pass through unchanged.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x14).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with seed xor a mask chosen by position mod 7, so the masks repeat
     * every seven characters. For example, seed 42 at position 0 uses 42 xor 90 = 112. The result
     * is interned.
     */
    private fun xorDecode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 90
                1 -> 18
                2 -> 57
                3 -> 5
                4 -> 37
                5 -> 15
                else -> 20
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }

    @JvmStatic
    fun getDateFormatter(): DateTimeFormatter {
        return dateFormatter
    }

    @JvmStatic
    fun resolveChild(
        parent: File,
        child: String
    ): File {
        return File(parent, child)
    }

    @JvmStatic
    fun isNonEmptyDirectory(dir: File): Boolean {
        // Missing paths and plain files give false. Only the first entry is requested, and use
        // closes the stream.
        if (!dir.isDirectory) return false
        return Files.newDirectoryStream(dir.toPath()).use { stream ->
            stream.iterator().hasNext()
        }
    }

    @JvmStatic
    fun findSingleByName(
        entries: List<Guard>,
        name: String
    ): Guard? {
        // singleOrNull gives null both when nothing matches and when several entries share the
        // name.
        return entries.singleOrNull { entry -> entry.name == name }
    }

    @JvmStatic
    fun copyLastModified(
        source: File,
        target: File
    ) {
        val modified: Long = source.lastModified()
        if (modified >= 0) {
            target.setLastModified(modified)
        }
    }

    @JvmStatic
    fun copyRecursively(
        source: File,
        target: File,
        preserveTimestamps: Boolean = false
    ) {
        try {
            // Creates the target root first, because walkTopDown yields source itself first and
            // its relative path "" resolves to target.
            if (source.isDirectory && !target.exists()) {
                target.mkdirs()
            }
            // Top-down order visits each directory before its contents, so dest.mkdirs runs before
            // files are copied into it. COPY_ATTRIBUTES keeps per-file timestamps, and
            // NOFOLLOW_LINKS copies symlinks as links.
            for (file in source.walkTopDown()) {
                val dest: File = resolveChild(
                    target,
                    file.toRelativeString(source)
                )
                if (!file.isDirectory) {
                    Files.copy(
                        file.toPath(),
                        dest.toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES,
                        LinkOption.NOFOLLOW_LINKS
                    )
                } else {
                    dest.mkdirs()
                }
            }
            // Only the top-level target receives the source timestamp here; nested entries keep
            // theirs through COPY_ATTRIBUTES.
            if (preserveTimestamps) {
                copyLastModified(source, target)
            }
        } catch (e: Throwable) {
            W7.i.d(
                e,
                "${strings[32]}${source}${strings[10]}${target}${strings[17]}${e.message}${strings[86]}"
            )
            // On any failure the error is logged and the tree is copied again with Kotlin's
            // File.copyRecursively, whose exceptions reach the caller.
            source.copyRecursively(target)
        }
    }

    @JvmStatic
    fun directorySize(dir: File): Long {
        var total = 0L
        // Sums attribute sizes of visited files only, since directories add nothing. Symlinks are
        // not followed, and the default visitFileFailed rethrows the IOException.
        Files.walkFileTree(dir.toPath(), object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                total += attrs.size()
                return FileVisitResult.CONTINUE
            }
        })
        return total
    }

    @JvmStatic
    fun formatSize(
        bytes: Long,
        decimals: Int = 0
    ): String {
        // Delegates with si left at true.
        return formatSize(bytes.toDouble(), decimals)
    }

    @JvmStatic
    fun formatSize(
        bytes: Double,
        decimals: Int = 0,
        si: Boolean = true
    ): String {
        var size = bytes
        val units =
            if (si) listOf(strings[27], strings[4], strings[37], strings[74]) else listOf("", "", "", "")
        // Divides by 1024 once per label. For example, 1536.0 does not fit the first label,
        // becomes 1.5, and is formatted with the second. Values past four labels fall through to
        // the final branch.
        for (unit in units) {
            if (size < 1024) {
                return String.format(strings[78] + decimals + 'f', size) + unit
            }
            size /= 1024
        }
        return String.format(strings[12] + decimals + 'f', size) + if (si) strings[15] else ""
    }

    @JvmStatic
    fun isValidName(name: String): Boolean {
        // Empty names and names over 140 characters are rejected before the regex runs.
        if (name.isEmpty()) return false
        if (name.length > 140) return false
        return validNameRegex.matches(name)
    }

    @JvmStatic
    fun moveFile(
        source: File,
        target: File,
        allowCopyFallback: Boolean = true
    ) {
        if (source.renameTo(target)) return
        // MoveFileEx with flag 1 (MOVEFILE_REPLACE_EXISTING) is tried on Windows only after a
        // plain rename fails.
        if (PlatformInfo.Companion.isWindows && Kernel32.INSTANCE.MoveFileEx(
                source.canonicalPath,
                target.canonicalPath,
                WinDef.DWORD(1L)
            )
        ) {
            return
        }
        if (!allowCopyFallback) throw Exception(strings[49] + source + strings[21] + target)
        try {
            // The copy fallback keeps the top-level timestamp and deletes the source only after
            // copyRecursively returns. A failure in either step is rethrown with the cause
            // attached.
            copyRecursively(source, target, true)
            source.deleteRecursively()
        } catch (e: Throwable) {
            throw Exception(
                strings[83] + source + strings[10] + target + strings[80] + e.message,
                e
            )
        }
    }

    @JvmStatic
    fun resolveInside(
        root: File,
        relativePath: String
    ): File {
        check(!relativePath.contains(strings[68]) && !relativePath.contains("")) {
            strings[44] + relativePath
        }
        // Absolute inputs are rejected because File(root, absolute) would not stay relative to
        // root.
        check(!File(relativePath).isAbsolute) {
            strings[23] + relativePath
        }
        // canonicalPath resolves ".." segments and symlinks before the prefix comparison, which
        // ignores case on Windows to match that file system.
        val resolvedCanon: String = File(root, relativePath).canonicalPath
        val rootCanon: String = root.canonicalPath
        check(resolvedCanon.startsWith(rootCanon, ignoreCase = PlatformInfo.Companion.isWindows)) {
            strings[84] + resolvedCanon + strings[9] + root.path + '\''
        }
        return File(resolvedCanon)
    }

    @JvmStatic
    fun findSingleChild(parent: File): File {
        // Names starting with "." are ignored. listFiles gives null when parent is not a listable
        // directory, which is turned into an error.
        val children: Array<File> =
            parent.listFiles(FilenameFilter { _, name -> !name.startsWith(".") })
                ?: error(strings[54] + parent + strings[50])
        check(children.isNotEmpty()) {
            strings[88] + parent + '\''
        }
        // Exactly one visible child is required, and every child name goes into the message when
        // there are several.
        check(children.size <= 1) {
            strings[1] + parent + strings[61] + children.joinToString { it.name }
        }
        return children.first()
    }

    @JvmStatic
    fun deleteRecursively(file: File) {
        file.deleteRecursively()
    }

    @JvmStatic
    fun readNode(bytes: ByteArray, name: String): fR {
        // use closes the stream after NodeCodec.read returns.
        return ByteArrayInputStream(bytes).use { stream ->
            NodeCodec.read(stream)
        }
    }

    @JvmStatic
    fun writeNode(node: fR): String {
        return NodeCodec.write(node)
    }

    @JvmStatic
    fun readKeyValueFile(file: File): Map<String, String> {
        // LinkedHashMap keeps keys in file order. A repeated key overwrites the earlier value but
        // stays in its first position.
        val result = LinkedHashMap<String, String>()
        for (line in file.readLines()) {
            if (line.startsWith("") || line.isEmpty()) continue
            // A matching line ends parsing unless it is the expected one.
            if (headerRegex.matchEntire(line) != null) {
                if (line == strings[5]) continue
                return result
            }
            val parts = line.split(*charArrayOf(), limit = 2)
            // Lines that do not split into two parts are logged and skipped instead of failing the
            // whole file.
            if (parts.size != 2) {
                W7.i.c(strings[28] + file + strings[51] + line)
            } else {
                result[parts[0]] = parts[1]
            }
        }
        return result
    }

    @JvmStatic
    fun expandHomePath(path: String): String {
        // One token is replaced with the canonical base directory and two others are removed
        // before the result is canonicalized by toDisplayPath.
        val home = AppPaths.baseDir().canonicalPath
        return toDisplayPath(
            File(
                path.replace(strings[87], home)
                    .replace(strings[46], "")
                    .replace(strings[3], "")
            )
        )
    }

    @JvmStatic
    fun toDisplayPath(file: File): String {
        val canonicalPath = file.canonicalPath
        return if (!PlatformInfo.Companion.isWindows) {
            // On non-Windows systems every occurrence of the base directory's canonical path is
            // removed. For example, base /home/u with file /home/u/apps gives /apps.
            canonicalPath.replace(AppPaths.baseDir().canonicalPath, "")
        } else {
            canonicalPath
        }
    }

    @JvmStatic
    fun getEncodedContent(file: File): String {
        // When BinaryReader.read gives null, the inline return leaves getEncodedContent with ""
        // and caches nothing. A read error instead caches the encoding of an empty byte array.
        return encodedContentCache.getOrPut(file) {
            val bytes = try {
                BinaryReader.read(file) ?: return ""
            } catch (e: Throwable) {
                W7.i.c(e, strings[76] + file)
                ByteArray(0)
            }
            // The kind label depends only on whether the bytes match the reader's signature check;
            // it is combined with a prefix, a separator and the Base64 text.
            val kind = if (BinaryReader.matchesSignature(bytes)) strings[67] else strings[34]
            strings[75] + kind + strings[22] + Base64.getEncoder().encodeToString(bytes)
        }
    }

    @JvmStatic
    fun classifyPath(path: String): String? {
        // Prefixes are tested in order, so the first match wins; any other path gives null.
        return when {
            path.startsWith(strings[41]) -> strings[53]
            path.startsWith(strings[47]) -> strings[70]
            else -> null
        }
    }

    @JvmStatic
    fun sanitizeFileName(name: String): String {
        if (name.isEmpty()) return ""
        val cleaned: String = invalidNameCharsRegex.replace(name, "")
        val trimmed: String = cleaned.trimStart(*charArrayOf()).trimEnd(*charArrayOf())
        // Capped at 90 characters, and it can be empty if every character was removed.
        return trimmed.take(90)
    }

    @JvmStatic
    fun bytesToHex(bytes: ByteArray?): String {
        // Each byte becomes two lowercase hex digits, with negative bytes handled by the formatter
        // (-1 gives "ff"). A null array gives "".
        return bytes?.joinToString("") { "%02x".format(it) } ?: ""
    }

    @JvmStatic
    fun isAfterEpoch(instant: Instant): Boolean {
        // Strictly after, so Instant.EPOCH itself gives false.
        return instant.isAfter(Instant.EPOCH)
    }

    @JvmStatic
    fun <T> areListsEqual(list1: List<T>, list2: List<T>): Boolean {
        // The size check is needed because zip stops at the shorter list.
        if (list1.size != list2.size) return false
        return list1.zip(list2).all { (o1, o2) -> o1 == o2 }
    }

    @JvmStatic
    fun parseQueryParams(uri: URI): Map<String, String> {
        // A URI without a query gives an empty map, pieces that do not decode into exactly two
        // parts are dropped, and a repeated key keeps its last value.
        return uri.query
            ?.split("")
            ?.mapNotNull { param ->
                param.split("")
                    .map { URLDecoder.decode(it, Charsets.UTF_8) }
                    .takeIf { it.size == 2 }
            }
            ?.associateBy({ it[0] }, { it[1] })
            ?: emptyMap()
    }

    @JvmStatic
    fun expandEnvironmentVariables(text: String): String {
        // The second pattern runs over the output of the first. Each match's group 1 is looked up,
        // and unresolved matches stay as written.
        val expanded = Regex(strings[94]).replace(text) { resolveEnvOrDefault(it.groupValues[1], it.value) }
        return Regex(strings[66]).replace(expanded) { resolveEnvOrDefault(it.groupValues[1], it.value) }
    }

    private fun resolveEnvOrDefault(
        env: String,
        fallback: String
    ): String {
        // On Windows one variable name is redirected to a different environment variable before
        // the general lookup.
        if (PlatformInfo.Companion.isWindows) {
            if (env == strings[16]) {
                return System.getenv(strings[43])
            }
        }
        // A real environment variable takes priority over the known directories, and the original
        // match text is the last resort.
        val resolved: String? = System.getenv(env)
            ?: resolveKnownDirectory(env)
        return resolved ?: fallback
    }

    private fun resolveKnownDirectory(env: String): String? {
        // Three names map to folders under AppPaths.baseDir(), one of them nested two levels; any
        // other name gives null.
        return when (env) {
            strings[0] -> {
                resolveChild(AppPaths.baseDir(), strings[25]).absolutePath
            }

            strings[97] -> {
                val base: File = AppPaths.baseDir()
                resolveChild(resolveChild(base, strings[71]), strings[33]).absolutePath
            }

            strings[65] -> {
                resolveChild(AppPaths.baseDir(), strings[59]).absolutePath
            }

            else -> {
                null
            }
        }
    }

    @JvmStatic
    fun getSettings(): Settings {
        return settings
    }

    @JvmStatic
    fun computeDigest(input: ByteArray): ByteArray {
        // A new MessageDigest is created per call because instances hold state and are not shared.
        // An unsupported algorithm throws NoSuchAlgorithmException.
        return MessageDigest.getInstance(strings[92]).digest(input)
    }
}
