/*
 * Reads a project's text file to pull out a single value, and is written as the mapping function
 * for computeIfAbsent, so it runs only when the cache misses. Lines are ignored until a start
 * marker turns capturing on. Each captured line is split by a regex, and the first line whose
 * first token matches a fixed entry yields a ProjectLookupRequest holding the second token. A
 * missing file, no match, or any thrown error all end in ProjectLookupRequest.empty().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectLookupRequest
import java.io.File
import java.util.function.Function
import org.tinylog.kotlin.Logger

internal class ProjectLookupFunction(
    private val file: File,
    private val project: ProjectRequest
) : Function<String, ProjectLookupRequest> {

    override fun apply(path: String): ProjectLookupRequest {
        try {
            if (file.exists()) {
                // Stays false until a line starting with the marker appears, so content before the
                // marker is never matched.
                var capturing = false
                for (line in file.readLines()) {
                    if (line.startsWith(strings[1])) {
                        capturing = true
                        continue
                    }
                    if (!capturing) continue
                    if (line.startsWith("") && !line.startsWith(strings[2])) {
                        capturing = false
                    }
                    // The regex is compiled again for each line. Empty tokens are dropped so that
                    // a line beginning with the separator still puts its first real token at index
                    // 0.
                    val parts = Regex(strings[0]).split(line, 0).filter { it.isNotEmpty() }
                    // A match needs at least two tokens, and the first match ends the scan.
                    if (parts.size > 1 && parts[0] == strings[4]) {
                        return ProjectLookupRequest(parts[1])
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable covers read failures as well as errors from splitting. The
            // message joins the project location and the error text, and control falls through to
            // return empty.
            Logger.b(e, strings[6] + project.location + strings[3] + e.message)
        }
        return ProjectLookupRequest.empty()
    }

    companion object {
        /**
         * Built once at companion initialization and used by apply for markers, the regex, and log
         * text.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string table used by this class
        private fun decodeStrings(): Array<String> {
            val decoded = Array(7) { "" }
            var index = 0
            var packed = ""
            var length = "".length
            var chunkLength = 6
            var position = -1
            outer@ while (true) {
                var key = 1
                position++
                var chunk = packed.substring(position, position + chunkLength)
                var state = -1
                while (true) {
                    val value = decodeString(key, decodeChars(chunk))
                    when (state) {
                        0 -> {
                            decoded[index++] = value
                            position += chunkLength
                            if (position < length) {
                                chunkLength = packed[position].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[index++] = value
                            position += chunkLength
                            if (position < length) {
                                chunkLength = packed[position].code
                                continue@outer
                            }
                            packed = ""
                            length = "".length
                            chunkLength = 2
                            position = -1
                        }
                    }
                    key = 105
                    position++
                    chunk = packed.substring(position, position + chunkLength)
                    state = 0
                }
            }
            return decoded
        }

        /**
         * A chunk of fewer than two characters has its first character xored with 0x50 before the
         * per-position masks.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        /**
         * Xors each character with key xor a mask picked by index mod 7, and returns the interned
         * string.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val ch = chars[index]
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 119
                    2 -> 75
                    3 -> 86
                    4 -> 26
                    5 -> 41
                    else -> 80
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
