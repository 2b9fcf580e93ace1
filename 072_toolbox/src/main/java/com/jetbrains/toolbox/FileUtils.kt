package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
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
import org.tinylog.a.W9

/**
 * Utility object for file system operations, path handling, string cleanup and byte/tree data.
 */
object FileUtils {

    // Decoded string table; filled before any other property is initialized
    private val stringTable: Array<String>

    init {
        val table = arrayOfNulls<String>(101)
        var tableIdx = 0

        // First block is decoded with key 50, second block with key 60
        var encodedData = ""
        var encodedLength = encodedData.length
        var chunkLength = 24
        var pos = -1
        var key = 50
        var secondBlock = false
        while (true) {
            pos++
            table[tableIdx++] = decode(key, toChars(encodedData.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < encodedLength) {
                // Each further chunk is prefixed by its length
                chunkLength = encodedData[pos].code
                continue
            }
            if (secondBlock) {
                break
            }
            encodedData = ""
            encodedLength = encodedData.length
            chunkLength = 13
            pos = -1
            key = 60
            secondBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        stringTable = table as Array<String>
    }

    // Formatter for timestamps in the system time zone
    val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(stringTable[45]).withZone(ZoneId.systemDefault())

    // Validates file names; Windows adds an extra part to the pattern
    private val nameRegex = Regex(stringTable[30] + (if (CurrentPlatform.isWindows()) stringTable[100] else "") + '$')

    // Characters removed when sanitizing names
    private val stripRegex = Regex(stringTable[67])

    // Lines fully matching this pattern are skipped or end parsing of a key-value file
    private val separatorRegex = Regex(stringTable[56])

    // Thread-safe cache for fileDigest results, keyed by File
    private val digestCache = ConcurrentHashMap<File, String>()

    // Lazy-initialized product version
    private val lazyInstance = lazy(FileVersionReader)

    /**
     * Resolves a child file from a parent directory and sub-path.
     */
    fun resolveFile(parent: File, relativePath: String): File = File(parent, relativePath)

    /**
     * Returns true if the file is a directory containing at least one entry.
     * Returns false if the file is not a directory or is empty.
     */
    fun isNonEmptyDirectory(file: File): Boolean {
        if (!file.isDirectory) return false

        // Open a DirectoryStream to lazily check for any entry without loading all names
        return Files.newDirectoryStream(file.toPath()).use { stream -> stream.iterator().hasNext() }
    }

    /**
     * Finds an AppContext by its name. Returns null if not found or if multiple
     * entries share the same name (ambiguous match).
     */
    fun findByName(contexts: List<AppContext>, name: String): AppContext? {
        var result: AppContext? = null
        var found = false

        for (ctx in contexts) {
            // Check if this context's name matches the search target
            if (ctx.name == name) {
                if (found) {
                    // A second match makes the result ambiguous
                    return null
                } else {
                    // Remember the first match
                    result = ctx
                    found = true
                }
            }
        }

        if (!found) {
            return null
        }

        // Return the unique match
        return result
    }

    /**
     * Copies the last-modified timestamp from one file to another.
     * Silently skips if the source timestamp is negative.
     */
    fun copyLastModified(source: File, dest: File) {
        val timestamp = source.lastModified()
        if (timestamp >= 0L) dest.setLastModified(timestamp)
    }

    /**
     * Recursively copies a directory or file tree from source to destination.
     * Preserves directory structure and file attributes, and optionally the root's last-modified timestamp.
     * On failure, logs the error and falls back to Kotlin's copyRecursively.
     */
    fun copyRecursively(source: File, dest: File, preserveTimestamps: Boolean = false) {
        try {
            // Create destination directory if copying a directory
            if (source.isDirectory && !dest.exists()) {
                dest.mkdirs()
            }

            // Walk the source tree top-down so directories come before their contents
            for (file in source.walkTopDown()) {
                // Compute the target path by rebasing the source-relative path onto dest
                val relative = file.toRelativeString(source)
                val target = resolveFile(dest, relative)

                if (file.isDirectory) {
                    target.mkdirs()
                } else {
                    // Copy attributes and don't follow symlinks
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
                }
            }

            // Optionally propagate the root timestamp from source to dest
            if (preserveTimestamps) {
                copyLastModified(source, dest)
            }
        } catch (e: Throwable) {
            W9.i.d(e, "${stringTable[66]}$source${stringTable[47]}$dest${stringTable[93]}${e.message}${stringTable[54]}")

            // Retry with the standard library copy
            source.copyRecursively(dest)
        }
    }

    /**
     * Recursively computes the total size (in bytes) of a directory tree rooted at the given path.
     */
    fun getDirectorySize(root: File): Long {
        // Mutable ref for accumulating size across visitor callbacks
        val total = Ref.LongRef()
        total.element = 0L

        // Walk the tree, accumulating sizes into total
        Files.walkFileTree(root.toPath(), SizeVisitor(total))

        return total.element
    }

    /**
     * Formats a byte count into a human-readable string with the specified decimal precision.
     * Delegates to [formatSize] with unit labels.
     */
    fun formatSize(bytes: Long, precision: Int = 0): String = formatSize(bytes.toDouble(), precision)

    /**
     * Formats a numeric byte count into a human-readable string with optional unit labels.
     */
    fun formatSize(bytes: Double, precision: Int = 0, withLabels: Boolean = true): String {
        val divisors = if (withLabels) listOf(stringTable[70], stringTable[23], stringTable[62], stringTable[8]) else listOf("", "", "", "")
        var current = bytes
        for (label in divisors) {
            if (current < 1024) return String.format(stringTable[87] + precision + 'f', current) + label
            current /= 1024
        }
        // Beyond the last unit, format the remaining value
        return String.format(stringTable[24] + precision + 'f', current) + (if (withLabels) stringTable[90] else "")
    }

    /**
     * Validates that a string is a usable file name for the current platform.
     * Rejects empty names and names longer than 140 characters, then checks [nameRegex].
     */
    fun isValidName(name: String): Boolean {
        if (name.isEmpty()) return false

        // Enforce maximum file name length
        if (name.length > 140) return false

        return nameRegex.matches(name)
    }

    /**
     * Moves a file: first tries a rename, then on Windows MoveFileEx,
     * and finally, if allowed, a copy followed by a delete.
     */
    fun moveFile(fileA_toMoveOld: File, target: File, fallbackToCopy: Boolean = true) {
        // Try a plain rename first
        if (fileA_toMoveOld.renameTo(target)) return

        // On Windows, try MoveFileEx
        if (CurrentPlatform.isWindows()) {
            // Flag 1: replace an existing target
            val result = Kernel32.INSTANCE.MoveFileEx(
                fileA_toMoveOld.getCanonicalPath(),
                target.getCanonicalPath(),
                WinDef.DWORD(1L)
            )
            if (result) return
        }

        // If fallback is disabled, fail explicitly
        if (!fallbackToCopy) {
            throw Exception("${stringTable[61]}$fileA_toMoveOld${stringTable[75]}$target")
        }

        // Manual fallback: copy, then delete the source
        try {
            copyRecursively(fileA_toMoveOld, target, preserveTimestamps = true)
            fileA_toMoveOld.deleteRecursively()
        } catch (e: Throwable) {
            throw Exception("${stringTable[42]}$fileA_toMoveOld${stringTable[75]}$target${stringTable[97]}${e.message}", e)
        }
    }

    /**
     * Resolves a relative path within a parent directory.
     * Rejects paths containing forbidden parts, absolute paths, and paths that escape the parent.
     */
    fun resolveInside(parent: File, relativePath: String): File {
        // Reject paths containing forbidden parts
        if (relativePath.contains(stringTable[18]) || relativePath.contains("")) {
            error("${stringTable[39]}$relativePath")
        }

        // Reject absolute paths
        val isParentDirectory = File(relativePath).isAbsolute
        if (isParentDirectory) {
            error("${stringTable[29]}$relativePath")
        }

        // Resolve to canonical path
        val resolved = File(parent, relativePath).canonicalPath

        // Check that the resolved path is the parent itself or lies below it
        val parentPath = parent.canonicalPath
        val ignoreCase = CurrentPlatform.isWindows()
        val parentPrefix = if (parentPath.endsWith(File.separator)) parentPath else parentPath + File.separator
        val isParentPathRootDirectory =
            resolved.equals(parentPath, ignoreCase) || resolved.startsWith(parentPrefix, ignoreCase)

        // A path outside the parent is not allowed
        if (!isParentPathRootDirectory) {
            error("${stringTable[22]}$resolved${stringTable[27]}${parent.path}'")
        }

        return File(resolved)
    }

    /**
     * Finds the sole file in a directory accepted by [NameFilter].
     * Throws if the directory can't be listed, is empty, or contains multiple matching files.
     */
    fun findSoleFile(dir: File): File {
        // List files accepted by the filter
        val files = dir.listFiles(NameFilter)

        // Throw if the directory does not exist or is unreadable
        if (files == null) {
            error("${stringTable[31]}$dir${stringTable[48]}")
        }

        // Throw if nothing matched
        if (files.isEmpty()) {
            error("${stringTable[69]}$dir'")
        }

        // Throw if the directory contains more than one valid file
        if (files.size > 1) {
            // Format the file list for the error message
            val fileNames = files.joinToString(transform = FileNameFunction)

            error("${stringTable[11]}$dir${stringTable[25]}$fileNames")
        }

        return files.first()
    }

    /**
     * Deletes a file or directory tree.
     */
    fun File.deleteTree() {
        deleteRecursively()
    }

    /**
     * Parses a ByteArray into a tree node via ProtoCodec.
     */
    fun parseBytes(bytes: ByteArray, charset: String): fR {
        return bytes.inputStream().use { stream -> ProtoCodec.parseStream(stream) }
    }

    /**
     * Converts a tree node to its string representation.
     * Convenience wrapper around ProtoCodec.serialize.
     */
    fun toText(root: fR): String {
        return ProtoCodec.serialize(root)
    }

    /**
     * Reads a key-value file line by line into an ordered map.
     * A missing file gives an empty map.
     */
    fun readKeyValueFile(file: File): Map<String, String> {
        // Accumulate valid key-value pairs
        val entries = mutableMapOf<String, String>()
        // Bail out early if file doesn't exist
        if (!file.exists()) return entries

        // Read all lines and iterate
        for (line in file.readLines()) {
            // Skip lines with the ignored prefix
            if (line.startsWith("")) continue
            // Skip empty lines
            if (line.isEmpty()) continue

            // A line fully matching separatorRegex is either skipped or ends parsing
            val match = separatorRegex.matchEntire(line)
            if (match != null) {
                if (line == stringTable[73]) continue

                return entries
            }

            // Split into at most two parts
            val parts = line.split(*charArrayOf(), limit = 2)
            if (parts.size != 2) {
                // Log and continue processing
                W9.i.c("${stringTable[49]}$file${stringTable[89]}$line")
                continue
            }

            // Store the valid key value pair
            entries[parts[0]] = parts[1]
        }

        return entries
    }

    /**
     * Replaces one marker with the home directory path, strips two other markers,
     * and returns the result in the form of [toRelativePath].
     */
    fun normalizeRelativePath(urlPath: String): String {
        // Replace the marker with the home directory path
        var path = urlPath.replace(stringTable[83], AppDirs.getHomeDir().canonicalPath)

        // Strip the other markers
        path = path.replace(stringTable[1], "")
        path = path.replace(stringTable[0], "")

        // Construct a temporary file to get the canonical form
        val tmpFile = File(path)

        return tmpFile.toRelativePath()
    }

    /**
     * Returns the canonical path, with the home directory path removed on non-Windows platforms.
     */
    fun File.toRelativePath(): String {
        // Get the canonical path
        val canonical = this.canonicalPath

        // On Windows, return the canonical path as-is
        if (CurrentPlatform.isWindows()) {
            return canonical
        }

        // On other platforms, remove the home directory path
        return canonical.replace(AppDirs.getHomeDir().canonicalPath, "")
    }

    /**
     * Builds a Base64 data string from the icon bytes of a file.
     * Caches results in a thread-safe ConcurrentHashMap; failures give an empty string.
     */
    fun fileDigest(file: File): String {
        // Check cache for a previously computed digest
        val cached = digestCache[file]

        // Return cached result if available
        if (cached != null) {
            return cached
        }

        // Extract the icon bytes
        val iconBytes = try {
            ShellShortcuts.extractLargestPngIcon(file)
        } catch (e: Throwable) {
            W9.i.c(e, "${stringTable[34]}$file")
            return ""
        }

        // Return empty if no icon data was extracted
        if (iconBytes == null) {
            return ""
        }

        // Pick the type label by the icon data
        val mediaType = if (ShellShortcuts.isPngData(iconBytes)) stringTable[91] else stringTable[26]

        val dataUri = "${stringTable[17]}$mediaType${stringTable[3]}${Base64.getEncoder().encodeToString(iconBytes)}"

        // Atomically cache the result; returns existing value if another thread got there first
        return digestCache.putIfAbsent(file, dataUri) ?: dataUri
    }

    /**
     * Maps a string to a scheme by its prefix, or null if no known prefix matches.
     */
    fun detectScheme(path: String): String? {
        if (path.startsWith(stringTable[79])) {
            return stringTable[82]
        }

        if (path.startsWith(stringTable[60])) {
            return stringTable[6]
        }

        if (path.startsWith(stringTable[98])) {
            return stringTable[5]
        }

        // No recognized scheme found
        return null
    }

    /**
     * Sanitizes a string for use as a file name by removing characters matched by [stripRegex],
     * trimming both ends, and limiting to 90 characters.
     */
    fun sanitizeName(input: String): String {
        // Bail out immediately for empty input
        if (input.isEmpty()) {
            return ""
        }

        // Remove all matched characters
        var sanitized = stripRegex.replace(input, "")

        // Trim characters from both ends
        sanitized = sanitized.trimStart(*charArrayOf())
        sanitized = sanitized.trimEnd(*charArrayOf())

        // Truncate to the length limit
        sanitized = sanitized.take(90)

        return sanitized
    }

    /**
     * Converts a ByteArray to text using HexByteFormatter for each byte; null gives an empty string.
     */
    fun bytesToText(raw: ByteArray?): String {
        return raw?.joinToString(separator = "", transform = HexByteFormatter) ?: ""
    }

    /**
     * Checks whether an Instant is after the Unix epoch (1970-01-01T00:00:00Z).
     */
    fun isAfterEpoch(instant: Instant): Boolean {
        return instant.isAfter(Instant.EPOCH)
    }

    /**
     * Compares two lists for strict equality: same size, same elements in same order.
     * Returns false if sizes differ.
     */
    fun <T> listsEqual(list1: List<T>, list2: List<T>): Boolean {
        // Short-circuit on size mismatch to avoid unnecessary iteration
        if (list1.size != list2.size) return false

        // Zip elements by index and verify each pair is equal
        for ((a, b) in list1.zip(list2)) {
            if (a != b) return false
        }

        return true
    }

    /**
     * Extension to parse URI query parameters into a map.
     * URL-decodes each part and keeps only parameters with exactly two parts.
     */
    fun URI.parseQuery(): Map<String, String> {
        return this.query?.split("")?.mapNotNull { param ->
            // Split the parameter and URL-decode each part
            val parts = param.split("").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }

            // Require exactly 2 parts (key and value)
            if (parts.size == 2) {
                parts
            } else {
                null
            }
        }?.associate { it[0] to it[1] } ?: emptyMap()
    }

    /**
     * Applies two regex replacements to the input.
     */
    fun normalizeSeparators(input: String): String {
        val forward = Regex(stringTable[13]).replace(input, SeparatorReplacement)
        return Regex(stringTable[78]).replace(forward, EscapeReplacement)
    }

    /**
     * Resolves an environment variable name, or returns the default value if not found.
     * Falls back to named directory lookups.
     */
    private fun resolveEnvOrDefault(name: String, default: String): String {
        // On Windows, one name is read from a different variable
        if (CurrentPlatform.isWindows() && name == stringTable[44]) {
            return System.getenv(stringTable[84])
        }

        // Try real env var first, then named directory, then fall back
        val envValue = System.getenv(name)
        if (envValue != null) {
            return envValue
        }

        val namedDir = getNamedDirectory(name)

        return if (namedDir != null) {
            namedDir
        } else {
            default
        }
    }

    /**
     * Returns an absolute path below the home directory for well-known names, or null for others.
     */
    private fun getNamedDirectory(name: String): String? {
        return when (name) {
            stringTable[95] -> resolveFile(AppDirs.getHomeDir(), stringTable[36]).absolutePath
            stringTable[96] -> resolveFile(resolveFile(AppDirs.getHomeDir(), stringTable[71]), stringTable[38]).absolutePath
            stringTable[40] -> resolveFile(AppDirs.getHomeDir(), stringTable[7]).absolutePath

            else -> null
        }
    }

    /**
     * Hashes the input with the digest algorithm from the string table.
     */
    fun hashBytes(input: ByteArray): ByteArray {
        val algorithm = stringTable[35]
        return MessageDigest.getInstance(algorithm).digest(input)
    }

    val instance: ProductVersion
        get() = lazyInstance.value

    fun getEnvOrDefault(name: String, default: String): String {
        return resolveEnvOrDefault(name, default)
    }

    // Single-character chunks get their first char flipped before decoding
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1e).toChar()
        }
        return chars
    }

    // XOR-decodes a chunk with the key and a mask chosen by index % 7
    private fun decode(key: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            val mask = when (idx % 7) {
                0 -> 9; 1 -> 41; 2 -> 17; 3 -> 51; 4 -> 61; 5 -> 90; else -> 30
            }
            chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
