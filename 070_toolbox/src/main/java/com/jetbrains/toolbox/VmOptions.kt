package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Represents a VM options file, with the ability to update it (only rewrites if there are actual changes).
 */
class VmOptions private constructor(private val lines: MutableList<String>) {

    /**
     * Returns the trimmed lines that start with [prefix], with the prefix removed.
     * @param prefix the option prefix to filter by
     */
    fun listWithPrefix(prefix: String): List<String> =
        lines.map { it.trim() }.filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

    /**
     * Replaces the first line that starts with the first-line prefix with the trimmed [value].
     * If there is no such line, it is inserted at the top. A blank [value] is logged and ignored.
     */
    fun setFirstLine(value: String) {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            Logger.b(strings[35])
            return
        }
        Logger.info(strings[4] + trimmed)
        val firstLinePrefix = strings[5]
        val existingFirst = lines.indexOfFirst { it.trim().startsWith(firstLinePrefix) }
        if (existingFirst >= 0) {
            lines[existingFirst] = firstLinePrefix + trimmed
        } else {
            lines.add(0, firstLinePrefix + trimmed)
        }
    }

    /**
     * Returns the trimmed value following the first-line prefix, or null if there is no such line.
     */
    fun getFirstLine(): String? = listWithPrefix(strings[11]).firstOrNull()?.trim()

    /**
     * Returns the size in megabytes parsed from the first-line value, or null if there is no
     * first line or in case of a parsing error. The number in the first group is scaled by
     * the factor of the unit in the second group.
     */
    fun getMaxHeapMb(): Int? {
        val firstLineValue = getFirstLine() ?: return null

        val valuePattern = Regex(strings[26], RegexOption.IGNORE_CASE)

        val matchResult = valuePattern.matchEntire(firstLineValue)
        if (matchResult == null) {
            Logger.b(strings[7] + firstLineValue + strings[20] + valuePattern.pattern + '\'')
            return null
        }

        val unit = matchResult.groups[2]!!.value

        val factor = when {
            unit.equals("", ignoreCase = true) -> 1024L
            unit.equals("", ignoreCase = true) -> 1024L * 1024
            unit.equals("", ignoreCase = true) -> 1024L * 1024 * 1024
            else -> 1L
        }

        val bytesValue = matchResult.groups[1]!!.value.toLong() * factor
        return (bytesValue / (1024L * 1024)).toInt()
    }

    /**
     * Sets the value of a property, replacing any existing property line with the same key.
     *
     * @param name the property name
     * @param value the property value
     */
    fun setProperty(name: String, value: String) {
        Logger.info(strings[13] + name + strings[8] + value + '\'')
        removeOptionsWithPrefix(strings[14] + name + '=')
        lines.add(strings[14] + name + '=' + value)
    }

    /**
     * Removes any property line for [name].
     *
     * @param name the property name to remove
     */
    fun removeProperty(name: String) {
        Logger.info(strings[31] + name + '\'')
        removeOptionsWithPrefix(strings[18] + name + '=')
    }

    /**
     * Returns the value of a property, or null if not found.
     *
     * @param name the property name to look up
     */
    fun getProperty(name: String): String? = listWithPrefix(strings[14] + name + '=').firstOrNull()?.trim()

    /**
     * Returns all properties as a list of key to value pairs.
     * Only properties of the form `key=value` are included,
     * options without `=` are skipped.
     */
    fun getProperties(): List<Pair<String, String>> =
        listWithPrefix(strings[14]).filter { it.contains('=') }.map { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * Adds an option to the file.
     *
     * If the option is a property with a value, it is stored via [setProperty],
     * replacing any existing property with the same key. Otherwise an existing equal option
     * is removed first, so the option is not duplicated.
     *
     * @param option the option to add
     */
    fun addOption(option: String) {
        Logger.info(strings[9] + option)
        if (option.startsWith(strings[14]) && option.contains('=')) {
            val key = option.substringBefore('=').substring(2) // drop the two-character property prefix
            setProperty(key, option.substringAfter('='))
        } else {
            lines.removeIf { it.trim() == option }
            lines.add(option)
        }
    }

    /**
     * Removes any lines that start with [prefix].
     */
    fun removeOptionsWithPrefix(prefix: String) {
        lines.removeIf { it.startsWith(prefix) }
    }

    /**
     * Merges options from another [VmOptions] into this one.
     *
     * The first line is replaced if the other defines one.
     * Properties are merged with the other's values taking precedence for the same key.
     * Other non-blank options are appended.
     *
     * @param other the options to merge in
     */
    fun mergeFrom(other: VmOptions) {
        // Replace the first line if the other defines one
        other.getFirstLine()?.let { setFirstLine(it) }

        // Properties: merge by key, the other's value wins
        for ((key, value) in other.getProperties()) {
            setProperty(key, value)
        }

        // Other options
        for (line in other.lines) {
            if (line.isBlank()) continue
            if (line.startsWith(strings[14])) continue // already handled above
            if (line.startsWith(strings[11])) continue // already handled above
            if (line.trim().startsWith("")) continue
            lines.add(line)
        }
    }

    /**
     * Saves the options to the specified [path]. Only writes the file if there are actual changes.
     * Logs both old and new content on a change.
     * @param path the file to write the options to
     */
    fun save(path: File) {
        val existing =
            runCatching { if (path.exists()) VmOptionsReader.readOptions(path) else null }.getOrNull()
        // Compare against the lines read back from the file; blank lines are dropped on read.
        if (existing != null && existing.lines == lines) {
            Logger.a(strings[12] + path + strings[22])
        } else {
            val oldContent = existing?.toString() ?: strings[23]
            Logger.info(
                strings[24] + "${path}" +
                    strings[28] + "${strings[1]}" +
                    "${oldContent}\n${strings[16]}" +
                    "${this}\n${strings[3]}",
            )
            path.writeText(toString(), FileEncoding.DEFAULT.charset())
        }
    }

    override fun toString(): String = lines.joinToString("", transform = LineFormatter)

    /**
     * Reader for VM options files.
     */
    companion object VmOptionsReader {
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads VM options from the specified [file].
         */
        fun readOptions(file: File): VmOptions = parseOptions(file.readText(FileEncoding.DEFAULT.charset()))

        fun parseOptions(content: String): VmOptions =
            VmOptions(content.lines().filter { it.isNotBlank() }.toMutableList())

        fun fromLines(content: List<String>): VmOptions =
            VmOptions(lines = content.toMutableList())

        // Two encoded blocks of length-prefixed chunks, each with its own key and first chunk length
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(36)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 48, 63), Triple("", 4, 69))) {
                var chunkLength = firstLength
                var position = 0
                while (true) {
                    result[count++] = decodeChars(key, toXorChars(blob.substring(position, position + chunkLength)))
                    position += chunkLength
                    if (position >= blob.length) break
                    chunkLength = blob[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x65).toChar()
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 67
                    2 -> 77
                    3 -> 20
                    4 -> 34
                    5 -> 49
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private val LineFormatter: (String) -> String = { line -> line + "\n" }
    }
}
