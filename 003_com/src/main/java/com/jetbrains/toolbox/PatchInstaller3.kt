/*
 * Offers two checks that report a Boolean instead of throwing. tryInstall reads a file name from
 * the app's settings and requires it to name an existing regular file inside the app's home
 * directory. tryVerify requires one field of a patch's settings to equal a fixed table string.
 * Both checks signal failure through ErrorReporter.throwAggregate, and runCatching turns that into
 * false.
 */
package com.jetbrains.toolbox

import java.io.File

class PatchInstaller3 private constructor() {
    fun tryInstall(app: InstalledApp): Boolean {
        // Any exception from parsing, lookups or throwAggregate becomes false, and the resolved
        // File itself is discarded.
        return runCatching { resolveFile(app, app.homeDirectory) }.isSuccess
    }

    fun tryVerify(patch: Patch): Boolean {
        return runCatching { verifyPatch(patch) }.isSuccess
    }

    private fun resolveFile(app: InstalledApp, file: File): File {
        val parse = EncodedContent.parse(app.settings)
        // The file name is read two levels deep: first an entry of the parsed settings, then a
        // field inside that entry.
        val fileName = asObjectOrEmpty(parse.a(strings[5])).a(strings[3]).asString()
        val target = File(file, fileName)
        if (fileName.isEmpty()) {
            ErrorReporter.throwAggregate(strings[10])
        }
        // Canonical paths resolve ".." and symbolic links, so a name such as "../x" lands outside
        // the directory and fails the check. Appending the separator stops a sibling such as
        // "/home/app2" from matching the prefix "/home/app".
        val canonicalPath = target.canonicalPath
        val path = file.canonicalPath
        // the resolved file has to stay inside the given directory
        if (!canonicalPath.startsWith(StringBuilder().append(path).append(File.separator).toString())) {
            ErrorReporter.throwAggregate(strings[6])
        }
        // This also fails when the path is a directory or does not exist.
        if (!target.isFile) {
            ErrorReporter.throwAggregate(strings[2])
        }
        return target
    }

    private fun verifyPatch(patch: Patch) {
        val node = patch.settingsNode
        // Compares the field by string equality with a table entry; on a mismatch, the error text
        // includes the value that was read.
        val value = node.a(strings[7]).asString()
        if (value != strings[8]) {
            ErrorReporter.throwAggregate(StringBuilder().append(strings[4]).append(value).toString())
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        /**
         * Fills eleven slots, decoding chunks of the first source with key 13 and chunks of the
         * second with key 62.
         */
        private fun buildStrings(): Array<String> {
            val result = Array(11) { "" }
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0004'
            var position = -1
            outer@ while (true) {
                var key = 13
                position++
                var chunk = encoded.substring(position, position + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(chunk))
                    when (phase) {
                        0 -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position >= length) return result
                            chunkLength = encoded[position]
                        }
                        else -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position < length) {
                                chunkLength = encoded[position]
                                continue@outer
                            }
                            encoded = ""
                            length = "".length
                            chunkLength = '\u001c'
                            position = -1
                        }
                    }
                    key = 62
                    position++
                    chunk = encoded.substring(position, position + chunkLength.code)
                    phase = 0
                }
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of a single char gets an extra XOR with 0x43 first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /**
         * Uses the same positional XOR scheme with this class's own seven values, and interns the
         * result.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            run {
                var pos = 0
                while (true) {
                    if (length > pos) {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor (key xor when (pos % 7) {
                            0 -> 70
                            1 -> 91
                            2 -> 67
                            3 -> 54
                            4 -> 18
                            5 -> 91
                            else -> 67
                        })).toChar()
                        pos++
                        continue
                    }
                    break
                }
            }
            return String(chars).intern()
        }
    }
}
