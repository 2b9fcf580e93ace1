package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Represents a settings file and provides helpers for manipulating its contents.
 */
class SettingsFile private constructor(
    /**
     * The lines of the settings file preserved in their original order as they are used when
     * writing the updated file back to disk.
     */
    private val lines: MutableList<String>,
) {
    companion object SettingsParser {
        private val strings: Array<String> = decodeStrings()

        /**
         * Parses [file] providing a [SettingsFile] instance.
         */
        fun parseFile(file: File): SettingsFile {
            val text = file.readText(Settings.instance.charset)
            return parseText(text)
        }

        /**
         * Parses [content] providing a [SettingsFile] instance.
         */
        fun parseText(content: String): SettingsFile {
            val lines = content
                .lines()
                .filter { it.isNotBlank() }
                .toMutableList()
            return SettingsFile(lines)
        }

        /**
         * Creates a [SettingsFile] from the indicated list of [content].
         */
        fun fromLines(content: List<String>): SettingsFile {
            return SettingsFile(content.toMutableList())
        }

        /**
         * Builds the string table from two encoded blocks; each chunk after the first of a block
         * is preceded by a character holding its length.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(36) { "" }
            var count = 0
            var data = ""
            var key = 98
            var chunkLength = 19
            var offset = -1
            var secondBlock = false
            while (true) {
                offset++
                result[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < data.length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                key = 12
                chunkLength = 53
                offset = -1
                secondBlock = true
            }
            return result
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 63
                    2 -> 87
                    3 -> 112
                    4 -> 65
                    5 -> 91
                    else -> 124
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Returns the remainders after [prefix] of all trimmed lines that start with [prefix].
     */
    fun getValuesWithPrefix(prefix: String): List<String> {
        return lines
            .asSequence()
            .map { it.trim() }
            .filter { it.startsWith(prefix) }
            .map { it.substring(prefix.length) }
            .toList()
    }

    /**
     * Sets or updates the primary entry, inserting it at the top if it does not exist yet.
     */
    fun setPrimary(value: String) {
        val trimmedValue = value.trim()
        if (trimmedValue.isEmpty()) {
            Logger.b(strings[3])
            return
        }
        Logger.info("${strings[5]}$trimmedValue")
        for (index in lines.indices) {
            if (lines[index].trim().startsWith(strings[7])) {
                lines[index] = "${strings[7]}$trimmedValue"
                return
            }
        }
        lines.add(0, "${strings[7]}$trimmedValue")
    }

    /**
     * Returns the trimmed value of the primary entry or null if it does not exist.
     */
    fun getPrimary(): String? = lines
        .asSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith(strings[21]) }
        ?.substring(strings[21].length)
        ?.trim()

    /**
     * Extracts the size defined in the primary entry, if present, and returns it in megabytes.
     */
    fun getSizeMb(): Int? {
        val primaryValue = getPrimary() ?: return null
        val pattern = strings[2].toRegex(RegexOption.IGNORE_CASE)
        val groups = pattern.find(primaryValue)?.groups ?: run {
            Logger.b("${strings[1]}$primaryValue${strings[32]}${pattern.pattern}'")
            return null
        }
        val unitFactor = when {
            groups[2]!!.value.equals("", ignoreCase = true) -> 1024L
            groups[2]!!.value.equals("", ignoreCase = true) -> 1024L * 1024L
            groups[2]!!.value.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
            else -> 1L
        }
        return (groups[1]!!.value.toLong() * unitFactor / (1024L * 1024L)).toInt()
    }

    /**
     * Adds or replaces an option.
     */
    fun setOption(optionName: String, value: String) {
        Logger.info("${strings[13]}$optionName${strings[10]}$value'")
        removeWithPrefix("${strings[16]}$optionName=")
        lines.add("${strings[16]}$optionName=$value")
    }

    /**
     * Removes an option with the matching [optionName] if it exists.
     */
    fun removeOption(optionName: String) {
        Logger.info("${strings[14]}$optionName'")
        removeWithPrefix("${strings[6]}$optionName=")
    }

    /**
     * Returns the trimmed value of an option or null if it cannot be found.
     */
    fun getOption(optionName: String): String? {
        return getValuesWithPrefix("${strings[16]}$optionName=")
            .firstOrNull()
            ?.trim()
    }

    /**
     * Returns all options as key/value pairs.
     */
    fun getOptions(): List<Pair<String, String>> {
        return getValuesWithPrefix(strings[16])
            .asSequence()
            .filter { it.contains('=') }
            .map { entry ->
                entry.substringBefore('=') to entry.substringAfter('=')
            }
            .toList()
    }

    /**
     * Adds an argument to the settings file. Options with a value are stored through [setOption].
     *
     * Matching lines are removed first to avoid duplicates.
     */
    fun addArgument(option: String) {
        Logger.info("${strings[28]}$option")
        if (option.startsWith(strings[16]) && option.contains('=')) {
            val key = option.substringBefore('=')
                .substring(2)
            setOption(key, option.substringAfter('='))
            return
        }
        lines.removeIf { line -> line.startsWith(option) }
        lines.add(option)
    }

    /**
     * Removes any lines that start with [prefix] from the settings file.
     */
    fun removeWithPrefix(prefix: String) {
        lines.removeIf { line -> line.startsWith(prefix) }
    }

    /**
     * Merges the current file with the content from another [SettingsFile].
     */
    fun merge(other: SettingsFile) {
        other.getPrimary()?.let { primary -> setPrimary(primary) }

        other.getOptions().forEach { (key, value) ->
            setOption(key, value)
        }

        other.lines
            .filterNot { line ->
                line.isBlank() ||
                        line.startsWith(strings[16]) ||
                        line.startsWith(strings[21]) ||
                        line.trim().startsWith("")
            }
            .forEach(lines::add)
    }

    /**
     * Writes the settings to the target [file] unless its current content is the same.
     */
    fun save(file: File) {
        val original = runCatching { if (file.exists()) parseFile(file) else null }.getOrNull()
        if (original?.lines == lines) {
            Logger.a("${strings[31]}$file${strings[11]}")
            return
        }

        val originalString = original?.toString() ?: strings[18]
        Logger.info(
            buildString {
                append("${strings[33]}$file${strings[19]}")
                append(strings[0])
                appendLine(originalString)
                append(strings[8])
                appendLine(this@SettingsFile.toString())
                append(strings[25])
            }
        )
        file.writeText(this.toString(), Settings.instance.charset)
    }

    /**
     * Reconstructs the underlying settings file by concatenating the stored lines.
     */
    override fun toString(): String {
        return lines.joinToString(separator = "") { "$it\n" }
    }
}
