/*
 * Holds a JVM options file as an ordered list of raw lines and answers queries by prefix matching:
 * getValues strips a prefix, and the heap, property and size readers build on it. Setters edit the
 * list in place, merge copies another instance's heap setting, properties and remaining lines into
 * this one, and save writes the lines back only when they differ from the file's current content.
 * Prefixes and log texts come from a string table decoded once when the companion initialises.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

/**
 * The list is owned by this instance, since from copies its input with toMutableList.
 */
class VmOptions private constructor(private val options: MutableList<String>) {

    companion object {
        // Decoded string table
        private val strings: Array<String> = run {
            // Table indices depend on the order of the decodeBlob calls, so reordering them shifts
            // every strings[n] lookup.
            val decoded = ArrayList<String>(32)
            decodeBlob("", 47, decoded)
            decodeBlob("", 50, decoded)
            decoded.toTypedArray()
        }

        fun from(options: List<String>) = VmOptions(options.toMutableList())

        fun fromFile(file: File) = from(file.readLines())

        /**
         * Reads length-prefixed chunks: the first is 6 chars, and after each chunk the char at
         * index gives the next length. For example, the first pass takes substring(0, 6) and
         * leaves index at 6, so blob[6] is the next length L and the next chunk is substring(7, 7
         * + L).
         */
        private fun decodeBlob(blob: String, key: Int, out: MutableList<String>) {
            var index = -1
            var length = 6
            while (true) {
                index++
                out.add(decode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x12).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with position modulo 7; positions 5 and 6 share the else mask.
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 55
                    2 -> 113
                    3 -> 108
                    4 -> 23
                    else -> 18
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Returns the maximum heap setting, or null
     */
    val maxHeapSetting: String?
        get() = getValues(strings[18]).firstOrNull()?.trim()

    /**
     * Parse the maximum heap setting into number of megabytes
     *
     * If no maximum heap setting is set, or it can't be parsed, null is returned
     */
    val maxHeapSizeMb: Int?
        get() {
            val setting = maxHeapSetting ?: return null

            // The pattern must define two groups, number then unit, because both are read with !!
            // below.
            val regex = Regex(strings[12], RegexOption.IGNORE_CASE)
            val match = regex.find(setting)
            if (match == null) {
                ZVk.Zd.Zb(strings[14] + setting + strings[28] + regex.pattern + "'")
                return null
            }

            val unit = match.groups[2]!!.value
            val sizeMultiplier = when {
                unit.endsWith("", true) -> 1024L
                unit.endsWith("", true) -> 1024L * 1024L
                unit.endsWith("", true) -> 1024L * 1024L * 1024L
                else -> 1L
            }

            // Converts to bytes and then to whole megabytes, truncating; with a multiplier of
            // 1024, a value of 1536 gives 1536*1024/1048576 = 1.
            return (match.groups[1]!!.value.toLong() * sizeMultiplier / (1024L * 1024L)).toInt()
        }

    /**
     * Lines without '=' are dropped, and the split is at the first '=', so a value may itself
     * contain '='.
     */
    val properties: List<Pair<String, String>>
        get() = getValues(strings[22])
            .filter { '=' in it }
            .map { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * Returns the values to a given option (eg. `-Xss` returns `1m`) with the prefix removed
     */
    fun getValues(prefix: String): List<String> = options.map { it.trim() }.filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

    fun setOption(value: String) {
        val cleanValue = value.trim()
        if (cleanValue.isEmpty()) {
            ZVk.Zd.Zb(strings[15])
            return
        }

        ZVk.Zd.Zd(strings[10] + cleanValue)

        // Replaces the first matching line in place to keep its position; with no match the
        // setting is inserted at the front.
        val prefix = strings[18]
        var index = 0
        for (option in options) {
            if (option.trim().startsWith(prefix)) {
                this.options[index] = "$prefix$cleanValue"
                return
            }
            index += 1
        }
        options.add(0, "$prefix$cleanValue")
    }

    fun removeProperty(name: String) {
        ZVk.Zd.Zd(strings[1] + name + "'")
        removeOption("${strings[22]}$name=")
    }

    fun getProperty(name: String): String? = getValues("${strings[22]}$name=").firstOrNull()?.trim()

    /**
     * Removing first collapses any duplicates, so the property ends up once, at the end of the
     * list.
     */
    fun setProperty(name: String, value: String) {
        ZVk.Zd.Zd(strings[8] + name + strings[5] + value + "'")
        removeOption("${strings[22]}$name=")
        options.add("${strings[22]}$name=$value")
    }

    fun removeOption(prefix: String) {
        val predicate = SubstringPredicate(prefix)
        options.removeIf(predicate)
    }

    fun merge(other: VmOptions) {
        // Heap and properties go through the setters so they replace existing entries; other lines
        // below are appended as they are, without deduplication.
        other.maxHeapSetting?.let { setOption(it) }

        for (property in other.properties)
            setProperty(property.first, property.second)
        for (option in other.options) {
            // Skip blank lines and lines with the excluded prefixes
            if (option.isBlank() || option.startsWith(strings[26]) || option.startsWith(strings[2]) || option.trim().startsWith(""))
                continue

            this.options.add(option)
        }
    }

    fun save(file: File) {
        // A read failure is treated like a missing file, so the write still happens.
        val current = runCatching { if (file.exists()) fromFile(file) else null }.getOrElse { null as VmOptions? }
        if (current?.options == options) {
            ZVk.Zd.Za(strings[17] + file + strings[19])
            return
        }

        ZVk.Zd.Zd("""${strings[11]}$file${strings[20]}${strings[21]}${current?.toString() ?: strings[4]}
${strings[9]}$this
${strings[25]}""")

        file.writeText(toString(), PlatformInfo.PlatformChecks.defaultCharset)
    }

    /**
     * Every line gets a trailing newline, so readLines in fromFile gives back the same list for
     * lines without line breaks, which lets save skip unchanged files.
     */
    override fun toString() = options.joinToString("", transform = { "$it\n" })

}
