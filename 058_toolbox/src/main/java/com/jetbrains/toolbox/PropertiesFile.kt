package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

/**
 * Model of an options file, holding one option per line.
 */
class PropertiesFile private constructor(
    private val options: MutableList<String>
) {
    companion object PropertyListBuilder {
        /**
         * Builds the table of encoded strings used by this class.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(32)
            var count = 0

            var data = ""
            var chunkLength = 12
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(101, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
            }

            data = ""
            chunkLength = 6
            offset = -1
            while (true) {
                offset++
                result[count++] = decode(9, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
            }

            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x5b).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 60
                    2 -> 33
                    3 -> 103
                    4 -> 37
                    5 -> 97
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private val strings = decodeStrings()

        fun load(file: File): PropertiesFile = parse(file.readText(PlatformInfo.charset))

        fun parse(options: String): PropertiesFile =
            PropertiesFile(options.lines().filter { !it.isBlank() }.toMutableList())

        fun fromList(strings: List<String>): PropertiesFile {
            return PropertiesFile(strings.toMutableList())
        }
    }

    /**
     * Returns the values of all the options that start with the given prefix.
     */
    fun getValuesWithPrefix(prefix: String): List<String> {
        return options
            .map { it.trim() }
            .filter { it.startsWith(prefix) }
            .map { it.substring(prefix.length) }
    }

    /**
     * Returns the current max heap setting.
     */
    fun getMaxHeapSetting(): String? {
        return getValuesWithPrefix(strings[13]).firstOrNull()?.trim()
    }

    /**
     * Sets the max heap setting.
     */
    fun setMaxHeap(value: String) {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            W7.i.c(strings[4])
            return
        }
        W7.i.b(strings[6] + trimmed)
        val prefix = strings[13]
        for ((index, line) in options.withIndex()) {
            if (line.trim().startsWith(prefix)) {
                options[index] = prefix + trimmed
                return
            }
        }
        options.add(0, prefix + trimmed)
    }

    /**
     * Returns the current max heap size in MiB.
     */
    fun getMaxHeapMb(): Int? {
        val setting = getMaxHeapSetting() ?: return null
        val regex = Regex(strings[26], RegexOption.IGNORE_CASE)
        val match = regex.find(setting)
        if (match == null) {
            W7.i.c(strings[10] + setting + strings[11] + regex.pattern + '\'')
            return null
        }
        val unit = match.groups[2]!!.value
        val multiplier =
            if (unit.equals("", ignoreCase = true)) 1024L
            else if (unit.equals("", ignoreCase = true)) 1048576L
            else if (unit.equals("", ignoreCase = true)) 1073741824L
            else 1L
        val amount = match.groups[1]!!.value
        return (amount.toLong() * multiplier / 1048576L).toInt()
    }

    /**
     * Sets a property, replacing any previous value for the same key.
     */
    fun setProperty(key: String, value: String) {
        W7.i.b(strings[23] + key + strings[5] + value + '\'')
        removeMatching(strings[28] + key + '=')
        options.add(strings[28] + key + '=' + value)
    }

    /**
     * Removes the entries for the given key.
     */
    fun removeFlag(key: String) {
        W7.i.b(strings[27] + key + '\'')
        removeMatching(strings[8] + key + '=')
    }

    /**
     * Returns a value for the given property, or `null` if there is no such property.
     */
    fun getProperty(key: String): String? =
        getValuesWithPrefix(strings[28] + key + '=').firstOrNull()?.trim()

    /**
     * Returns all properties in the file as key/value pairs.
     */
    fun getProperties(): List<Pair<String, String>> {
        return getValuesWithPrefix(strings[28])
            .filter { it.contains('=') }
            .map { it.substringBefore('=') to it.substringAfter('=') }
    }

    /**
     * Removes all options that start with the given prefix.
     */
    fun removeMatching(prefix: String) {
        options.removeIf(PrefixPredicate<Any>(prefix))
    }

    /**
     * Adds the max heap setting, the properties and the remaining options from a different [PropertiesFile]
     * to this file. When there's a conflict, the values from the [other] file take precedence
     * over the current values in this file.
     */
    fun mergeFrom(other: PropertiesFile) {
        other.getMaxHeapSetting()?.let { setMaxHeap(it) }
        other.getProperties().forEach { setProperty(it.first, it.second) }
        other.options
            .filter {
                !it.isBlank() &&
                        !it.startsWith(strings[28]) &&
                        !it.startsWith(strings[16]) &&
                        !it.trim().startsWith("")
            }
            .forEach { options.add(it) }
    }

    /**
     * Saves this file to the given location, unless the file there already has the same options.
     */
    fun save(file: File) {
        val diff = runCatching {
            if (file.exists()) load(file) else null
        }.getOrNull()

        if (diff != null && diff.options == this.options) {
            W7.i.a(strings[0] + file + strings[12])
            return
        }
        W7.i.b(
            strings[20] + file + strings[9] + strings[17] + (diff?.toString() ?: strings[18]) + '\n' +
                    strings[2] + this + '\n' + strings[3]
        )
        file.writeText(this.toString(), PlatformInfo.charset)
    }

    override fun toString() = options.joinToString("") { it + "\n" }
}
