/*
 * Holds the lines of an options file as an ordered, mutable list and lets callers read, edit,
 * merge and save them. Every prefix, log text and the size pattern comes from the companion's
 * `strings` table, which the static initializer fills by XOR-decoding a packed string chunk by
 * chunk. Every lookup goes through optionsWithPrefix. Edits change `options` in place: setOption
 * goes through removeMatching, and setActiveHeader works on the list directly. saveTo compares the
 * list with the file's parsed content and writes only when they differ.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

class OptionsFile
/**
 * The list keeps the file's line order, and toString writes it back as one line per entry.
 */
private constructor(private val options: MutableList<String>) {
    companion object {
        /**
         * Assigned only when the init block finishes. If decoding throws, class initialization
         * fails and no member that reads this table can be used.
         */
        private lateinit var strings: Array<String>

        init {
            // Decodes the packed table chunk by chunk: one key for the first part, another for the second
            val decodedValues = Array<String>(32) { "" }
            var count = 0
            var encrypted = ""
            var length = encrypted.length
            // A Char used as a number. It gives the first chunk's length, and each later chunk's
            // length is read from the character just before that chunk.
            var chunkLength = '\u001a'
            var offset = -1
            // Layout example: with a length of 3, the chunk is characters 0 to 2, the next length
            // sits at index 3, and the next chunk starts at index 4. State -1 decodes with key 32.
            // When the first packed part runs out, the code switches to the second part, and from
            // then on state is 0 and the key is 6.
            main@while(true){
            var key = 32
            offset++
            var chunk = encrypted.substring(offset, offset + chunkLength.toInt())
            var state = -1
            while(true){
                val decoded = String(decodeChars(key, toXorChars(chunk))).intern()
                when (state) {
                    0 -> {
                        decodedValues[count++] = decoded
                        offset += chunkLength.toInt()
                        if(offset < length){
                            chunkLength = encrypted[offset]
                        } else {
                            // Assigned only after the last chunk of the second part has been
                            // decoded.
                            strings = decodedValues
                            break@main
                        }
                    }
                    else ->{
                        decodedValues[count++] = decoded
                        offset += chunkLength.toInt()
                        if(offset < length){
                            chunkLength = encrypted[offset]
                            continue@main
                        }
                        // Resets the text, length, first chunk length and offset to start on the
                        // second packed part.
                        encrypted = ""
                        length = encrypted.length
                        chunkLength = '\u0004'
                        offset = -1
                    }
                }
                key = 6
                offset++
                chunk = encrypted.substring(offset, offset + chunkLength.toInt())
                state = 0
            }
            }
        }

        @JvmField
        val parser = PropertyListBuilder(null)

        /**
         * Only single-character chunks get this extra XOR. Longer chunks pass through unchanged.
         */
        private fun toXorChars(ch: String): CharArray {
            val chars = ch.toCharArray()
            if(chars.size<2){
                chars[0] = (chars[0].toInt() xor '\u0017'.toInt()).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with mask XOR a seven-value cycle chosen by position, so
         * position 8 uses the same value as position 1 (8 % 7 = 1). Applying the same XOR again
         * restores the input.
         */
        private fun decodeChars(mask: Int, chars: CharArray): CharArray{
            for(i in chars.indices){
                chars[i] = (chars[i].toInt() xor (mask xor when(i % 7){
                    0-> '>'.toInt()
                    1-> '|'.toInt()
                    2-> '\''.toInt()
                    3-> 'B'.toInt()
                    4-> 'M'.toInt()
                    5-> ']'.toInt()
                    else-> '\u0017'.toInt()
                })).toChar()
            }
            return chars
        }
    }

    // Returns the first line starting with the table's index-9 prefix, with the prefix removed and
    // the rest trimmed, or null if no line matches. The `return` inside apply exits the getter.
    val headerValue: String?
        get() {
            optionsWithPrefix(strings[9])
                    .firstOrNull()
                    ?.trim()
                    ?.apply { return this }
            return null
        }

    /**
     * the size given by the header value, converted to megabytes; null when there is no header or it does not match
     */
    fun getSizeInMb(): Int? {
        // Group 1 is taken as a Long, multiplied, then divided by 1024*1024 and truncated to Int.
        // For example, 512 with multiplier 1024*1024 gives 512, while 2097152 with multiplier 1
        // gives 2.
        headerValue?.also { arg ->
            val pattern = strings[14].toRegex(RegexOption.IGNORE_CASE)
            pattern.find(arg)?.groups?.also {
                val groupValue = it[2]!!.value
                val multi : Long = when {
                    groupValue.equals("", true) -> 1024L
                    groupValue.equals("", true) -> 1024L * 1024L
                    groupValue.equals("", true) -> 1024L * 1024L * 1024L
                    else -> 1L
                }
                return ((((it[1]!!.value.toLong()) * multi) / (1024L * 1024L)).toInt())
            } ?: W7.i.c("${strings[17]}${arg}${strings[13]}${pattern.pattern}'")
        }
        return null
    }

    /**
     * provides the set of options as {@code Pair<key,value>} like
     * <code>key=value</code>
     */
    fun getOptionPairs(): List<Pair<String, String>> {
        // Splits at the last '=', so "a=b=c" becomes ("a=b", "c"). Lines without '=' are dropped.
        return optionsWithPrefix(strings[20])
                .filter { '=' in it }
                .map { it.substringBeforeLast('=') to it.substringAfterLast('=') }
    }

    // Each line is trimmed before the prefix test, so leading spaces do not hide a match. The
    // remainder after the prefix is not trimmed here.
    fun optionsWithPrefix(prefix: String): List<String> {
        return options
                .map(String::trim)
                .filter { it.startsWith(prefix) }
                .map { it.substring(prefix.length) }
    }

    // Blank input is logged and ignored. Otherwise only the first line with the header prefix is
    // replaced, and any later duplicates stay. If no such line exists, the header is inserted at
    // the front.
    fun setActiveHeader(jvmRuntime: String) {
        val argToAdd = jvmRuntime.trim()
        if (argToAdd.isEmpty()) {
            W7.i.c(strings[26])
            return
        }
        W7.i.b("${strings[10]}${argToAdd}")
        val activeHeaderPrefix = strings[30]
        options.indices.forEach {
            if (options[it].trim().startsWith(activeHeaderPrefix)) {
                //replace it with provided
                options[it] = "$activeHeaderPrefix$argToAdd"
                return
            }
        }
        options.add(0, "$activeHeaderPrefix$argToAdd")
    }

    // Lines that PrefixPredicate matches for "prefix+key=" are removed first, then the new line is
    // appended, so the option ends up at the end of the list.
    fun setOption(key: String, value: String) {
        W7.i.b("${strings[25]}${key}${strings[23]}${value}'")
        val optionPrefix = strings[4]
        removeMatching("$optionPrefix$key=")
        options.add("$optionPrefix$key=$value")
    }

    fun removeOption(key: String) {
        W7.i.b("${strings[0]}${key}'")
        val optionPrefix = strings[4]
        val optionToRemove = "$optionPrefix$key="
        removeMatching(optionToRemove)
    }

    // Returns the first match only, trimmed, or null when the key is absent.
    fun getOption(key: String): String? {
        return optionsWithPrefix("${strings[4]}$key=")
                .firstOrNull()?.trim()
    }

    fun removeMatching(optionToRemove: String) {
        options.removeIf(PrefixPredicate(optionToRemove))
    }

    // Steps run in order: the header first, then every key=value pair through setOption (each call
    // logs), then the other lines are filtered and appended.
    fun merge(optionsFile: OptionsFile) {
        optionsFile.headerValue?.apply {
            setActiveHeader(this)
        }

        optionsFile.getOptionPairs().forEach {
            setOption(it.first, it.second)
        }

        optionsFile.options.mapNotNull {
            when {
                it.isBlank() -> null
                // These tests use the untrimmed line, whereas optionsWithPrefix trims first.
                it.startsWith(strings[4]) -> null
                it.startsWith(strings[30]) -> null
                it.trim().startsWith("") -> {
                    return@mapNotNull null
                }
                else -> it
            }
        }.forEach {
            options.add(it)
        }
    }

    // If loading throws or the file is absent, existing is null and the file is always written. An
    // equal option list skips the write.
    fun saveTo(file: File) {
        val existing = try {
            if (file.exists()) parser.loadFile(file) else null
        } catch (e: Throwable) {
            null
        }
        if (existing != null && existing.options == options) {
            W7.i.a("${strings[19]}${file}${strings[1]}")
            return
        }
        W7.i.b("${strings[2]}${file}${strings[22]}${strings[21]}${existing ?: strings[18]}\n${strings[7]}${this}\n${strings[6]}")
        file.writeText(toString(), FileEncoding.instance.charset())
    }

    // Every line gets its own "\n", so non-empty output ends with a newline, and an empty list
    // gives "".
    override fun toString(): String {
        return options.joinToString("") {
            "$it\n"
        }
    }
}
