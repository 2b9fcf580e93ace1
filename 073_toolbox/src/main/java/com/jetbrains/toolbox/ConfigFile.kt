package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

/**
 * Represents a configuration file with an optional header and key-value entries.
 *
 * This class provides functionality to read, modify, merge, and serialize config files.
 */
class ConfigFile private constructor(private val lines: MutableList<String>) {

    companion object ConfigParser {
        private val texts: Array<String> = decodeTexts()

        /**
         * Parse a config file from disk.
         *
         * @param path The path to the config file
         * @return A ConfigFile instance
         */
        fun parseFile(path: File): ConfigFile =
            parseText(path.readText(OperatingSystem.getCharset()))

        /**
         * Read the content of the source string.
         * Splits the source into lines and keeps the non-blank ones.
         *
         * @param source The source config as a string
         * @return A ConfigFile instance
         */
        fun parseText(source: String): ConfigFile {
            val list = source.lines()
                .filter { it.isNotBlank() }
                .toMutableList()

            return ConfigFile(list)
        }

        /**
         * Parse config from a list of lines.
         *
         * @param lines The source config as a list of lines
         * @return A ConfigFile instance
         */
        fun parseLines(lines: List<String>): ConfigFile = ConfigFile(lines.toMutableList())

        // Decodes the encoded string table from its two packed segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTexts(): Array<String> {
            val result = arrayOfNulls<String>(32)
            val count = decodeInto(result, 0, "", 2, 101)
            decodeInto(result, count, "", 6, 116)
            return result as Array<String>
        }

        // Each entry is preceded by its length, stored as a char; the first length is given.
        private fun decodeInto(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var index = -1
            var length = firstLength
            while (true) {
                index++
                target[count++] = decode(key, prepare(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    return count
                }
                length = encoded[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 99
                    2 -> 124
                    3 -> 47
                    4 -> 123
                    5 -> 34
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Find all values matching the given prefix (after trimming leading/trailing whitespace).
     *
     * @param prefix The string prefix to search for
     * @return The values after the prefix of all matching lines
     */
    fun getValues(prefix: String): List<String> =
        lines.map { it.trim() }.filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

    /**
     * Sets or replaces Header line with given header.
     */
    fun setHeader(header: String) {
        val newHeader = header.trim()

        if (newHeader.isEmpty()) {
            VX.j.c(texts[31])
            return
        }

        VX.j.b(texts[19] + newHeader)

        val headerPrefix = texts[12]
        lines.forEachIndexed { index, line ->
            if (line.trim().startsWith(headerPrefix)) {
                lines[index] = headerPrefix + newHeader
                return  // Header already exists, replace it
            }
        }

        // Header does not exist, create and add with prefix.
        lines.add(0, headerPrefix + newHeader)
    }

    /**
     * Get header if exists or null.
     */
    fun getHeader(): String? {
        val header = getValues(texts[8]).firstOrNull()?.trim()
        return header
    }

    /**
     * Parses header as memory limit in MB
     */
    fun getSizeMb(): Int? {
        val header = getHeader() ?: return null
        val regex = Regex(texts[20], RegexOption.IGNORE_CASE)

        val match: MatchResult? = regex.matchEntire(header)
        if (match == null) {
            VX.j.c("${texts[25]}$header${texts[21]}${regex.pattern}'")
            return null
        }

        val unit = match.groups[2]!!.value

        val multiplier = when {
            unit.equals("", ignoreCase = true) -> 1024L
            unit.equals("", ignoreCase = true) -> 1024L * 1024L
            unit.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
            else -> 1L
        }

        val numberStr = match.groups[1]!!.value
        val bytes = numberStr.toLong()

        val result = (bytes * multiplier / 1048576L).toInt()
        return result
    }

    /**
     * Add or update a key-value pair in the config.
     * If the key already exists, the value is replaced.
     */
    fun put(key: String, value: String) {
        VX.j.b("${texts[9]}$key${texts[6]}$value'")
        removeWithPrefix("${texts[18]}$key=")
        lines.add("${texts[18]}$key=$value")
    }

    /**
     * Remove the entry with the given key.
     */
    fun remove(key: String) {
        VX.j.b("${texts[22]}$key'")
        removeWithPrefix("${texts[18]}$key=")
    }

    /**
     * Get a value by key.
     * Returns null if the key is not found.
     */
    fun get(key: String): String? = getValues("${texts[0]}$key=").firstOrNull()?.trim()

    /**
     * Get all key-value pairs from the config.
     */
    fun getEntries(): List<Pair<String, String>> =
        getValues(texts[18])
        .filter { '=' in it }
        .map { it.substringBefore('=') to it.substringAfter('=') }

    fun removeWithPrefix(prefix: String) {
        lines.removeIf(PrefixMatcher<Any>(prefix))
    }

    /**
     * Merge this config with another config.
     * - Entries from [other] are added (with their values overwriting existing ones).
     *   Takes the header value from [other] if it has one.
     */
    fun merge(other: ConfigFile) {
        other.getHeader()?.let(this::setHeader)

        for ((key, value) in other.getEntries()) {
            this.put(key, value)
        }
        for (line in other.lines) {
            if(line.isBlank()) continue
            if(line.startsWith(texts[18])) continue // already added before
            if(line.startsWith(texts[8])) continue // already handled above
            if(line.trim().startsWith("")) continue
            lines.add(line)
        }
    }

    /**
     * Save the config to a file.
     */
    fun save(path: File) {
        val currentOnDisk = try {
            if (path.exists()) parseFile(path) else null
        } catch(e: Throwable){
            null
        }

        if(currentOnDisk != null && currentOnDisk.lines == this.lines){
            // Nothing to update such config file exists, unchanged, skip saving.
            VX.j.a("${texts[11]}$path${texts[27]}")
            return
        }

        val currentSerialized = currentOnDisk?.toString() ?: texts[5]
        VX.j.b("${texts[26]}$path${texts[28]}${texts[4]}$currentSerialized\n${texts[7]}$this\n${texts[14]}")
        path.writeText(toString(), OperatingSystem.getCharset())
    }

    /**
     * Convert the config back to a string.
     */
    override fun toString(): String {
        return lines.joinToString(separator = "", transform = { "$it\n" })
    }
}
