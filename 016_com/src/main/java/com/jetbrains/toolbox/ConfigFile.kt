/*
 * Keeps a text file's lines in memory as a mutable list and edits them by prefix. Keyed entries
 * share one prefix followed by key=value, and a leading entry uses another prefix and sits at or
 * near the top. Instances come only from fromFile; callers then query, put, remove or merge, and
 * save writes the joined lines back. Prefixes and messages are looked up by position in a string
 * table that the companion fills once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

/**
 * The constructor is private, so fromFile is the only way in; every editing method changes this
 * list in place.
 */
class ConfigFile private constructor(private val entries: MutableList<String>) {


    companion object {
        // Texts are stored encoded and decoded once when the class is loaded
        private val strings: List<String> = decodeStrings()

        fun fromFile(file: File): ConfigFile = ConfigFile(file.readLines().toMutableList())

        private fun decodeStrings(): List<String> {
            val decoded = ArrayList<String>(32)
            decodeBlob("", 2, 61, decoded)
            decodeBlob("", 42, 26, decoded)
            return decoded
        }

        // Splits the blob into segments; each following segment's length is stored in the char after the previous one
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
            var length = firstLength
            // Index starts at -1 so the first increment lands on 0. With firstLength 2, the first
            // segment is chars 0..1, the next length is read from char 2, and the next segment
            // starts at 3.
            var index = -1
            while (true) {
                index++
                target.add(decode(key, prepare(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].toInt()
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            // Only one-char segments get this extra xor before the shared pass in decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so positions 0 and 7 use the same mask.
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 12
                    2 -> 20
                    3 -> 118
                    4 -> 11
                    5 -> 127
                    else -> 92
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            // Interning returns the canonical instance of each decoded text.
            return String(chars).intern()
        }
    }

    /**
     * Lines are trimmed before matching, so indented lines match too; the result keeps file order
     * and duplicates.
     */
    fun getValuesByPrefix(prefix: String): List<String> {
        return entries
            .map { it.trim() }
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
    }

    /**
     * Blank values are rejected before the list is touched.
     */
    fun setLeadingEntry(value: String) {
        if (value.trim().isEmpty()) {
            W8.i.c(strings[3])
            return
        }

        val value = value.trim()
        W8.i.b(strings[24] + value)
        val newEntry = strings[22]

        // The return inside the inline forEachIndexed leaves setLeadingEntry itself, so only the
        // first matching line is replaced; with no match, the entry is inserted at index 0.
        entries.forEachIndexed { index, it ->
            if (it.trim().startsWith(newEntry)) {
                entries[index] = "$newEntry$value"
                return
            }
        }

        entries.add(0, "$newEntry$value")
    }

    fun getLeadingEntry(): String? = getValuesByPrefix(strings[11]).firstOrNull()?.trim()

    fun getLeadingSizeMb(): Int? {
        val leadingEntry = getLeadingEntry() ?: return null
        val regex = Regex(strings[12], RegexOption.IGNORE_CASE)
        val match = regex.find(leadingEntry)
        if (match == null) {
            W8.i.c(
                "${strings[28]}$leadingEntry${strings[1]}${regex.pattern}'")
            return null
        } else {
            // Group 1 must be digits and group 2 the unit; a non-numeric group 1 throws in toLong.
            // With 2 and a 1 shl 30 multiplier, the result is 2 * 2^30 / 2^20 = 2048.
            val unit = match.groups[2]!!.value
            val modifier: Long = when {
                unit.equals("", ignoreCase = true) -> 1L shl 10
                unit.equals("", ignoreCase = true) -> 1L shl 20
                unit.equals("", ignoreCase = true) -> 1L shl 30
                else -> 1
            }

            return (match.groups[1]!!.value.toLong() * modifier / (1L shl 20)).toInt()
        }
    }

    /**
     * Earlier lines for the key are removed before appending, so a re-put key moves to the end of
     * the list.
     */
    fun put(key: String, value: String) {
        W8.i.b("${strings[19]}${key}${strings[29]}${value}${'\''}")
        removeLines("${strings[0]}${key}=")
        entries.add("${strings[14]}${key}=${value}")
    }

    fun remove(key: String) {
        W8.i.b("${strings[7]}${key}${'\''}")
        removeLines("${strings[14]}${key}=")
    }

    /**
     * When the key appears more than once, the first line wins.
     */
    fun get(key: String): String? = getValuesByPrefix("${strings[14]}${key}=").firstOrNull()?.trim()

    /**
     * The split is at the first '=', so "a=b=c" gives ("a", "b=c"). Lines without '=' are dropped.
     */
    fun getEntries(): List<Pair<String, String>> {
        return getValuesByPrefix(strings[14]).filter { it.contains('=') }
            .map { entry ->
                val splitIndex = entry.indexOf('=')
                entry.substring(0, splitIndex) to entry.substring(splitIndex + 1)
            }
    }

    fun removeLines(prefix: String) {
        entries.removeIf { it.startsWith(prefix) }
    }

    /**
     * The order matters: the leading entry comes first, then each keyed entry goes through put,
     * then the remaining non-blank lines.
     */
    fun merge(content: ConfigFile) {
        val leadingEntry = content.getLeadingEntry()
        if (leadingEntry != null) {
            setLeadingEntry(leadingEntry)
        }
        content.getEntries().forEach { put(it.first, it.second) }

        content.entries.forEach {
            if (it.isBlank()) return@forEach

            if (!it.startsWith(strings[14]) && !it.startsWith(strings[11])) {
                if (!it.trim().startsWith("")) {
                    entries.add(it)
                }
            }
        }
    }

    fun save(file: File) {
        // Any failure while reading counts as no existing file, so the write still happens.
        val current = try {
            if (file.exists()) {
                fromFile(file)
            } else {
                null
            }
        } catch (t: Throwable) {
            null
        }
        // List equality compares lines one by one; an identical file is not rewritten.
        if (current != null && current.entries == entries) {
            W8.i.a("${strings[5]}$file${strings[30]}")
            return
        }

        W8.i.b("${strings[15]}${file}${strings[17]}${strings[16]}${(current?.toString() ?: strings[9])}\n${strings[23]}$this\n${strings[26]}")
        file.writeText(toString(), FileEncoding.current.charset())
    }

    override fun toString(): String {
        // Entries are joined in list order.
        return entries.joinToString("") { "${it}" }
    }
}
