/*
 * Keeps an editable list of option lines. Callers read, replace or remove entries by prefix,
 * including a heap setting and key=value properties. Reads go through getValues, which trims each
 * line and strips the prefix. Writes change the shared list in place, so later reads and toString
 * see them. merge folds another instance into this one, and save rewrites a file only when its
 * parsed lines differ.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

class VmOptions internal constructor(private val options: MutableList<String>) {

    /**
     * Leading whitespace never blocks a match, and each match returns only the text after the
     * prefix.
     */
    fun getValues(prefix: String) = options.map { it.trim() }.mapNotNull {
        if (it.startsWith(prefix)) {
            it.substring(prefix.length)
        } else {
            null
        }
    }

    fun setHeapOption(value: String) {
        // A blank value is logged and ignored, so no line is ever left holding a bare prefix.
        val value = value.trim()
        if (value.isEmpty()) {
            W7.i.c(strings[7])
            return
        }
        W7.i.b("${strings[23]}$value")
        val prefix = strings[4]
        // Only the first matching line is replaced, and it keeps its position; with no match the
        // line is inserted at the front.
        val option = options.withIndex().find() {
            it.value.trim().startsWith(prefix)
        }
        if (option != null) {
            options[option.index] = "$prefix$value"
        } else {
            options.add(0, "$prefix$value")
        }
    }

    fun getHeapOption() = getValues(strings[11]).firstOrNull()?.trim()

    /**
     * The first regex group is the number and the second picks a byte multiplier; the product is
     * divided by 1024*1024 and truncated. For example, 2048 with factor 1024 gives 2097152 bytes,
     * which is 2.
     */
    fun getMaxHeapSizeMb(): Int? {
        val maxHeap = getHeapOption() ?: return null
        val regex = Regex(pattern = strings[28], option = RegexOption.IGNORE_CASE)
        val matches = regex.find(maxHeap)
        if (matches == null) {
            W7.i.c("${strings[27]}$maxHeap${strings[24]}${regex.pattern}'")
            return null
        }
        val group = matches.groups[2]!!.value
        val factor = when {
            group.equals("", ignoreCase = true) -> 1024L
            group.equals("", ignoreCase = true) -> 1024L * 1024L
            group.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
            else -> 1L
        }

        return (matches.groups[1]!!.value.toLong() * factor).div(1024L * 1024L).toInt()
    }

    /**
     * Dropping earlier lines with the same key means this method leaves one line per key, appended
     * at the end.
     */
    fun setProperty(key: String, value: String) {
        W7.i.b("${strings[0]}$key${strings[22]}$value'")
        removeLinesStartingWith("${strings[3]}$key=")
        options.add("${strings[3]}$key=$value")
    }

    fun removeProperty(key: String) {
        W7.i.b("${strings[20]}$key'")
        removeLinesStartingWith("${strings[3]}$key=")
    }

    fun getProperty(key: String): String? {
        val option = getValues("${strings[14]}$key=").firstOrNull() ?: return null
        return option.trim()
    }

    fun getProperties(): List<Pair<String, String>> {

        // Lines without '=' are skipped, and the split happens at the first '=', so a value may
        // itself contain '='.
        return getValues(strings[3]).filter { it.contains('=') }.map {
            Pair<String, String>(it.substringBefore('='), it.substringAfter('='))
        }
    }

    fun removeLinesStartingWith(prefix: String) {
        options.removeIf(PrefixPredicate(prefix))
    }

    /**
     * Heap and properties replace existing entries through the setters, but other non-blank lines
     * are appended as they are and can duplicate lines already present.
     */
    fun merge(another: VmOptions) {
        val heap = another.getHeapOption()
        if (heap != null) {
            setHeapOption(heap)
        }
        another.getProperties().forEach { setProperty(it.first, it.second) }

        another.options.forEach {
            if (it.isBlank())
                return@forEach

            if (it.startsWith(strings[3]))
                return@forEach

            if (it.startsWith(strings[11]))
                return@forEach

            if (it.trim().startsWith(""))
                return@forEach

            options.add(it)
        }
    }

    fun save(file: File) {
        // A missing or unreadable file counts as having no options, which forces a write.
        val existingOptions = try {
            if (file.exists()) parser.parseFile(file) else null
        } catch (t: Throwable) {
            null
        }

        if (existingOptions?.options == options) {
            W7.i.a("${strings[12]}$file${strings[2]}")
        } else {
            val diff1 = existingOptions?.toString() ?: strings[15]
            W7.i.b("${strings[6]}$file${strings[1]}${strings[8]}$diff1\n${strings[18]}$this\n${strings[26]}")
            file.writeText(toString(), PlatformInfo.instance.charset)
        }
    }

    override fun toString() = options.joinToString("", transform = NewlineAppender.instance)

    companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = unpackStrings()

        val parser = VmOptionsParser()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(32)
            val count = unpack("", 25, 4, table, 0)
            unpack("", 5, 17, table, count)
            return table as Array<String>
        }

        // Each segment is preceded by its length, except the first one.
        private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
                index++
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        // Each char is xored with key xored with a mask that repeats every seven positions; intern
        // shares one instance per result.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 101
                    2 -> 108
                    3 -> 6
                    4 -> 23
                    5 -> 115
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
