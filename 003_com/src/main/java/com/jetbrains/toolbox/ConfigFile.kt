/*
 * Keeps a config file as an editable list of text lines and reads or changes a header line and
 * key=value entries, each found by a prefix taken from the string table. Reads go through
 * getValuesByPrefix, which trims each line before matching. Removals go through
 * KeyPrefixPredicate, which also matches trimmed lines. Edits change the list in place, and save
 * writes it out only when it differs from the file on disk; log texts and prefixes all come from
 * paramName, built once when the companion is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

@Suppress("SpellCheckingInspection")
class ConfigFile internal constructor(private val lines: MutableList<String>) {
    /**
     * Returns, in file order, the rest of each trimmed line that starts with prefix, so duplicates
     * all appear and an empty prefix returns every line.
     */
    fun getValuesByPrefix(prefix: String): List<String> {
        return lines
            .asSequence()
            .map { it.trim() }
            .filter { it.startsWith(prefix)  }
            .map { it.substring(prefix.length) }
            .toList()
    }

    /**
     * Sets the header line, replacing an existing one or inserting it at the top
     */
    fun setHeader(header: String) {
        // A blank or whitespace-only header is logged and ignored rather than written.
        val header1 = header.trim()
        if (header1.isEmpty()) {
            W7.i.c(paramName[27])
            return
        }

        W7.i.b(paramName[23] + header1)

        // Only the first header line is replaced, and it loses any indentation it had; later
        // header lines stay as they are.
        for (i in lines.indices) {
            var line = lines[i].trim()
            if (line.startsWith(paramName[28])) {
                line = paramName[28] + header1
                lines[i] = line
                return
            }
        }

        // With no header present, the new one is inserted first so it precedes all entries.
        lines.add(0, paramName[28] + header1)
    }

    /**
     * Returns the value of the header line, or null if there is none
     */
    fun getHeader(): String? {
        // The trim drops spaces between the prefix and the value.
        return getValuesByPrefix(paramName[28]).firstOrNull()?.trim()
    }

    fun getSizeInMb(): Int? {
        val header = getHeader() ?: return null
        val regex = Regex(paramName[22], RegexOption.IGNORE_CASE)
        val match = regex.find(header)
        if (match != null) {
            // Group 1 holds the number and group 2 the unit; the multiplier is 1024, 1024² or
            // 1024³ for the three units tested and 1 otherwise, so a number with any other unit is
            // taken as bytes.
            val unit = match.groups[2]!!.value
            val unitMultiplier = when {
                unit.equals("", ignoreCase = true) -> 1024L
                unit.equals("", ignoreCase = true) -> 1024L * 1024
                unit.equals("", ignoreCase = true) -> 1024L * 1024 * 1024
                else -> 1L
            }

            val size = match.groups[1]!!.value.toLong()
            // Integer division truncates: 512 with multiplier 1024*1024 gives 512, while 1000 with
            // multiplier 1 gives 0.
            return (unitMultiplier * size / 1024 / 1024).toInt()
        }

        // A header that does not match the pattern is logged together with the pattern and yields
        // null.
        W7.i.c(paramName[25] + header + paramName[10] + regex.pattern + '\'')
        return null
    }

    fun setValue(key: String, value: String) {
        W7.i.b(paramName[11] + key + paramName[31] + value + "'")
        // Removing old lines first leaves one line for the key, and the new line is appended at
        // the end, not at the old position.
        removeLinesStartingWith(paramName[24] + key + '=')
        lines.add(paramName[5] + key + '=' + value)
    }

    fun removeValue(key: String) {
        W7.i.b(paramName[17] + key + "'")
        removeLinesStartingWith(paramName[5] + key + '=')
    }

    fun getValue(key: String): String? {
        return getValuesByPrefix(paramName[5] + key + '=').firstOrNull()?.trim()
    }

    fun getEntries(): List<Pair<String, String>> {
        return getValuesByPrefix(paramName[5])
            .filter { '=' in it }
            .map { it.substringBefore('=') to it.substringAfter('=') }
    }

    fun removeLinesStartingWith(prefix: String) {
        lines.removeIf(KeyPrefixPredicate(prefix))
    }

    fun mergeFrom(other: ConfigFile) {
        // The header and entries from other override the ones here, and setValue moves each merged
        // entry to the end.
        other.getHeader()?.let { setHeader(it) }

        for ((key, value) in other.getEntries()) {
            setValue(key, value)
        }

        // The other non-blank lines of other are appended only when all the prefix tests below
        // fail, with no check for lines already present.
        for (line in other.lines) {
            if (!(line.isBlank()) && ( !(line.startsWith(paramName[5]) || line.startsWith(paramName[6]) || line.trim().startsWith("")))) {
                lines.add(line)
            }
        }
    }

    fun save(file: File) {
        // A file that cannot be read is treated like a missing one and is then overwritten.
        val oldFile = runCatching {
            if (file.exists()) FACTORY.loadFile(file) else null
        }.getOrNull()

        // List equality compares lines in order, so unchanged content is not rewritten and only a
        // message is logged.
        if (oldFile != null && oldFile.lines == this.lines) {
            W7.i.a(paramName[26] + file + paramName[18])
            return
        }

        val oldContents = oldFile?.toString() ?: paramName[12]
        W7.i.b(paramName[20] + file + paramName[30] + paramName[0] + oldContents + '\n' + paramName[9] + this + '\n' + paramName[21])
        // The platform charset is used for both loading and writing.
        file.writeText(toString(), charset = PlatformInfo.getCharset())
    }

    override fun toString(): String {
        // Each line is passed through NewlineAppender.instance and the results are joined with no
        // separator.
        return lines.joinToString(separator = "", transform = NewlineAppender.instance)
    }

    companion object {
        val FACTORY: ConfigFileFactory = ConfigFileFactory()

        // Decodes the string table chunk by chunk; each following chunk length is stored in the data itself
        @Suppress("UNCHECKED_CAST")
        private val paramName: Array<String> = run {
            val values = arrayOfNulls<String>(32)
            var paramsCount = 0
            var data = ""
            var key = 72
            var chunkLength = 19
            var position = -1
            while (true) {
                // Position starts at -1 and is incremented before each read, which skips the
                // length character stored before every chunk after the first.
                position++
                values[paramsCount++] = decode(key, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                // After the pass with key 72, a second pass runs with key 109 and a first chunk
                // length of 4; the loop ends when that pass runs out of data.
                if (key == 109) {
                    break
                }
                data = ""
                key = 109
                chunkLength = 4
                position = -1
            }
            values as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character chunk gets an extra XOR with 0x1a before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val keyResult: Int = when (i % 7) {
                    0 -> 73
                    1 -> 106
                    2 -> 32
                    3 -> 83
                    4 -> 84
                    5 -> 98
                    else -> 26
                }

                // Each character is XORed with key xor a value cycling through seven constants;
                // for key 72 at index 0 the mask is 72 xor 73 = 1.
                chars[i] = (chars[i].code xor (key xor keyResult)).toChar()
            }

            return String(chars).intern()
        }
    }
}
