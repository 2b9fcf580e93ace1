/*
 * Keeps a settings file as a mutable list of lines and lets callers read, replace and remove
 * entries by line prefix: one path-style entry, key=value properties, and a size in megabytes
 * parsed from the path value. Reads trim each line and strip the prefix through valuesWithPrefix,
 * and removals go through KeyPrefixPredicate, which also trims before matching. Instances come
 * from load, parse or fromLines. mergeFrom copies another file's path, properties and remaining
 * lines onto this one, and save writes the lines back only when they differ from what is already
 * on disk.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class SettingsFile private constructor(private val options: MutableList<String>) {
    /**
     * Returns the remainder of each trimmed matching line, in file order. An empty list or no
     * match gives an empty result.
     */
    fun valuesWithPrefix(prefix: String): List<String> {
        return options
                .map { it.trim() }
                .filter { it.startsWith(prefix) }
                .map { it.substring(prefix.length) }
    }

    val path: String?
        get() {
            val pathPrefix = strings[9]
            // If several lines match, only the first one counts.
            val found = valuesWithPrefix(pathPrefix).firstOrNull()
            return found?.trim()
        }

    fun setPath(value: String) {
        val sanitizedValue = value.trim()

        // A blank value changes nothing and only logs.
        if (sanitizedValue.isEmpty()) {
            W9.i.c(strings[20])
            return
        }

        W9.i.b(strings[23] + sanitizedValue)
        val pathPrefix = strings[10]
        // look for an existing 'path' option
        val existingIndex = options.indexOfFirst { it.trim().startsWith(pathPrefix) }
        // Only the first matching line is replaced; any later duplicates stay where they are.
        if (existingIndex >= 0) {
            // it has some existing option: replace it
            options[existingIndex] = "$pathPrefix$sanitizedValue"
        }
        else {
            // no other option exists, add a new one to the front
            options.add(0, "$pathPrefix$sanitizedValue")
        }
    }

    val sizeInMb: Int?
        get() {
            val vmOptionsPath = path
                    ?: return null

            val pattern = Regex(strings[15], RegexOption.IGNORE_CASE)
            // matchEntire needs the whole value to match. Group 1 is later fed to toLong, which
            // throws if it is not a valid Long.
            val matchResult = pattern.matchEntire(vmOptionsPath)
            if (matchResult == null) {
                W9.i.c(strings[13] + vmOptionsPath + strings[18] + pattern.pattern + '\'')
                return null
            }

            val sizeType = matchResult.groups[2]!!.value
            val scale = when {
                sizeType.equals("", ignoreCase = true) -> 1024L
                sizeType.equals("", ignoreCase = true) -> 1024L * 1024L
                sizeType.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
                else -> 1L
            }
            val sizeValue = matchResult.groups[1]!!.value
            // Integer division rounds down. With group 1 "2048" and a scale of 1024, the result is
            // 2048*1024/1048576 = 2. With a scale of 1, the result is 0. toInt silently truncates
            // values too large for an Int.
            return (sizeValue.toLong() * scale / (1024L * 1024L)).toInt()
        }

    fun setProperty(key: String, value: String) {
        W9.i.b(strings[16] + key + strings[11] + value + '\'')
        // Matching lines are dropped first, so the new entry is appended at the end instead of
        // staying in its old position.
        removeEntries(strings[31] + key + '=')
        options.add("${strings[12]}$key=$value")
    }

    fun removeProperty(key: String) {
        W9.i.b(strings[7] + key + '\'')
        // Every line with this prefix is removed, not only the first.
        removeEntries("${strings[12]}$key=")
    }

    fun getProperty(key: String): String? {
        return valuesWithPrefix("${strings[12]}$key=").firstOrNull()?.trim()
    }

    fun getProperties(): List<Pair<String, String>> {
        val settingPrefix = strings[12]
        // Lines without '=' are skipped. The split happens at the first '=', so "a=b=c" becomes
        // ("a", "b=c").
        return valuesWithPrefix(settingPrefix)
                .filter { '=' in it }
                .map { it.substringBefore('=') to it.substringAfter('=') }
    }

    fun removeEntries(prefix: String) {
        options.removeIf(KeyPrefixPredicate(prefix))
    }

    fun mergeFrom(otherFile: SettingsFile) {
        // The path is applied first, then each property through setProperty, which moves it to the
        // end of this file's list.
        otherFile.path?.let {
            this.setPath(it)
        }

        for ((otherKey, otherValue) in otherFile.getProperties()) {
            this.setProperty(otherKey, otherValue)
        }

        // The two prefix checks here test the untrimmed line, unlike the trimmed matching used
        // elsewhere.
        for (option in otherFile.options) {
            if (option.isNotBlank() && !option.startsWith(strings[12]) && !option.startsWith(strings[9]) && !option.trim().startsWith("")) {
                this.options.add(option)
            }
        }
    }

    fun save(savePath: File) {
        // Any failure while reading the existing file counts as no old file, so the write goes
        // ahead.
        val oldFile = try {
            if (savePath.exists())
                load(savePath)
            else
                null
        }
        catch (e: Throwable) {
            null
        }

        // The lists are compared line by line. parse drops blank lines, so an in-memory list that
        // contains blank lines never equals the reloaded one.
        if (oldFile?.options == this.options) {
            // don't write anything, since the file hasn't changed
            W9.i.a(strings[24] + savePath + strings[21])
            return
        }

        W9.i.b(strings[2] + savePath + strings[5] + strings[19] + (oldFile?.toString()
                ?: strings[3]) + '\n' + strings[14] + this + '\n' + strings[6])

        // Replaces the whole file using the platform charset.
        savePath.writeText(toString(), AppState.CurrentPlatform.charset)
    }

    override fun toString(): String {
        // Every line gets "\n" appended, so non-empty output always ends with a newline.
        return options.joinToString("", transform = { line -> line + "\n" })
    }

    companion object SettingsFileFactory {
        /**
         * Built once when the companion initialises. Every index used above must stay below 32.
         */
        private val strings: Array<String> = unpackStrings()

        fun load(savePath: File): SettingsFile {
            return parse(savePath.readText(AppState.CurrentPlatform.charset))
        }

        fun parse(contents: String): SettingsFile {
            // lines() splits on \n, \r\n and \r. Blank lines are dropped, but the kept lines keep
            // their surrounding whitespace.
            val lines = contents
                    .lines()
                    .filter { it.isNotBlank() }

            return SettingsFile(lines.toMutableList())
        }

        fun fromLines(lines: List<String>): SettingsFile {
            // Unlike parse, this keeps blank lines.
            return SettingsFile(lines.toMutableList())
        }

        // Entries are stored in two packed tables, each entry preceded by its length
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(32)
            var count = 0
            var packed = ""
            var key = 37
            var entryLength = 6
            var position = -1
            var secondTable = false
            // Each pass takes entryLength chars after position, and the char that follows gives
            // the next entry's length. At the end of the first table the loop switches once to the
            // second table with a new key and starting length, then stops.
            while (true) {
                position++
                result[count++] = decryptString(key, maskShortEntry(packed.substring(position, position + entryLength)))
                position += entryLength
                if (position < packed.length) {
                    entryLength = packed[position].code
                    continue
                }
                if (secondTable) {
                    break
                }
                packed = ""
                entryLength = 5
                position = -1
                key = 38
                secondTable = true
            }
            return result as Array<String>
        }

        private fun maskShortEntry(entry: String): CharArray {
            val chars = entry.toCharArray()
            if (chars.size < 2) {
                // Only single-char entries get this extra XOR.
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in 0 until chars.size) {
                val secret = when (i % 7) {
                    0 -> 13
                    1 -> 56
                    2 -> 116
                    3 -> 90
                    4 -> 26
                    5 -> 88
                    else -> 76
                }
                // Each char is XORed with key xor a value that cycles through seven constants by
                // index.
                chars[i] = (chars[i].code xor (key xor secret)).toChar()
            }
            return String(chars).intern()
        }
    }
}
