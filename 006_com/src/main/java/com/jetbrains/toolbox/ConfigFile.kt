/*
 * Holds a config file as a mutable list of text lines and edits it in place: one header line found
 * by a fixed prefix, key=value properties that share a prefix, and free-form option lines.
 * Instances come only from the companion factories, where readFile feeds parse, which drops blank
 * lines and hands the rest to fromLines. The setters log each change and then mutate the shared
 * list. mergeFrom replays another file's header and properties through those setters. save writes
 * to disk only when the lines differ from the file already there.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ConfigFile private constructor(private val lines: MutableList<String>) {
    /**
     * Each line is trimmed before the prefix test, so indentation is ignored; with prefix "a=",
     * the line "  a=5" yields "5". Order is kept, and no match gives an empty list.
     */
    fun getValues(prefix: String): List<String> =
        lines.map { it.trim() }.filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }

    /**
     * A blank value is logged and leaves the list unchanged. Otherwise the first line whose
     * trimmed text starts with the key is replaced, and later duplicates stay.
     */
    fun setHeader(value: String) {
        val newValue = value.trim()
        if (newValue.isEmpty()) {
            Logger.b(strings[13])
            return
        }

        Logger.info("${strings[12]}$newValue")

        val key = strings[9]
        lines.forEachIndexed { ix, it ->
            if (it.trim().startsWith(key)) {
                lines[ix] = "$key$newValue"
                // This return leaves setHeader from inside the inline lambda, so only one line is
                // replaced and the insert at index 0 is skipped.
                return
            }
        }

        lines.add(0, "$key$newValue")
    }

    fun getHeader(): String? {
        return getValues(strings[23]).firstOrNull()?.trim()
    }

    /**
     * Returns null when there is no header or the regex finds no match. Group 1 supplies the
     * digits and group 2 picks a multiplier, and the byte count is then divided down to whole
     * megabytes.
     */
    fun getSizeMb(): Int? {
        val mem = getHeader() ?: return null
        val regex = Regex(strings[32], RegexOption.IGNORE_CASE)
        val matchResult = regex.find(mem)
        if (matchResult == null) {
            Logger.b(strings[30] + mem + strings[0] + regex.pattern + "'")
            return null
        }
        val unit = matchResult.groups[2]!!.value
        val factor = if (unit.equals("", true)) {
            1024L
        } else if (unit.equals("", true)) {
            1024L * 1024
        } else if (unit.equals("", true)) {
            1024L * 1024 * 1024
        } else {
            1L
        }
        val digits = matchResult.groups[1]!!.value
        // Integer division truncates. For example, 512 with factor 1024*1024 gives 512, but 512
        // with factor 1024 gives 524288/1048576 = 0.
        return (digits.toLong() * factor / (1024L * 1024)).toInt()
    }

    /**
     * Old lines are removed by substring match and the new line is appended, so an updated
     * property moves to the end of the file.
     */
    fun setProperty(name: String, value: String) {
        Logger.info(strings[14] + "$name" + strings[19] + "$value'")
        removeLinesWithPrefix(strings[28] + name + "=")
        lines.add(strings[28] + name + "=" + value)
    }

    fun removeProperty(name: String) {
        Logger.info(strings[26] + name + "'")
        removeLinesWithPrefix(strings[28] + name + "=")
    }

    fun getProperty(name: String): String? {
        return getValues(strings[22] + name + "=").firstOrNull()?.trim()
    }

    fun getProperties(): List<Pair<String, String>> {
        return getValues(strings[28]).filter { it.contains('=') }.map { it.substringBefore('=') to it.substringAfter('=') }
    }

    fun setOption(option: String) {
        Logger.info(strings[20] + option)
        // The key is the text before the first '=' with its first two characters dropped. Anything
        // else replaces exact trimmed duplicates and is appended at the end.
        if (option.startsWith(strings[28]) && option.contains('=')){
            val key = option.substringBefore('=').substring(2)
            val value = option.substringAfter('=')
            setProperty(key, value)
            return
        }

        lines.removeIf { it.trim() == option }
        lines.add(option)
    }

    fun removeLinesWithPrefix(key: String) {
        // This uses contains, so a line that holds the key in the middle of its text is removed as
        // well.
        lines.removeIf { it.contains(key) }
    }

    /**
     * Going through setHeader and setProperty applies their replace rules, so entries from other
     * win over existing ones with the same name.
     */
    fun mergeFrom(other: ConfigFile) {
        val header = other.getHeader()
        if (header != null) {
            setHeader(header)
        }

        other.getProperties().forEach {
            this.setProperty(it.first, it.second)
        }

        other.lines.filter { it.isNotBlank() && !it.startsWith(strings[28]) && !it.startsWith(strings[9]) }//return only options, properties are already copied via the call just above
            .filterNot { it.trim().startsWith("") }
            .forEach {
                this.lines.add(it)
            }
    }

    fun save(path: File) {
        // A missing file or any read failure counts as having no previous content, which forces a
        // write.
        val oldFile = try {
            if (path.exists()) {
                readFile(path)
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }

        // List equality compares the lines element by element. An unchanged file is only logged
        // and never rewritten.
        if (oldFile?.lines == this.lines) {
            Logger.a(strings[29] + "$path" + strings[15])
        } else {
            val oldText = oldFile?.toString() ?: strings[6]
            Logger.info("${strings[33]}$path${strings[18]}${strings[8]}$oldText\n${strings[21]}$this\n${strings[27]}")
            path.writeText(this.toString(), Capabilities.charset)
        }
    }

    override fun toString() = lines.joinToString("") { it.encode().decode() }

    companion object {
        private val strings: Array<String> = decodeStrings()

        fun readFile(file: File): ConfigFile {
            return parse(file.readText(Capabilities.charset))
        }

        fun parse(content: String): ConfigFile {
            // Blank lines are dropped here, so they do not survive a later save.
            return fromLines(content.lines().filter { it.isNotBlank() })
        }

        /**
         * toMutableList makes a new list, so later edits never touch the caller's list.
         */
        fun fromLines(content: List<String>) = ConfigFile(content.toMutableList())

        // Decodes the string table used by this class.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The cast assumes the two segments together fill all 36 slots.
            val result = arrayOfNulls<String>(36)
            var count = decodeSegment(result, 0, "", 20, 109)
            count = decodeSegment(result, count, "", 48, 78)
            return result as Array<String>
        }

        /**
         * The first chunk length is passed in, and each later length is the character that follows
         * the previous chunk. The function returns the next free slot, so the second segment
         * continues where the first one stopped.
         */
        private fun decodeSegment(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                result[count++] = decodeChunk(key, unmask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every seven
         * positions.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 14
                    2 -> 84
                    3 -> 100
                    4 -> 6
                    5 -> 67
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
