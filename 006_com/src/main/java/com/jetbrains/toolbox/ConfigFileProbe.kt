/*
 * Looks through candidate files in a fixed order and reads the first one that exists and can be
 * read. From its text it pulls a user name and a project id with two regular expressions. Each
 * candidate pairs a path with a NamedValue whose name is the user-name pattern and whose value is
 * the project-id pattern. The result is a NamedValue of the two captured groups, or
 * NamedValue.EMPTY if no file gives one. Paths, patterns and log text all come from a string table
 * that is decoded once, when the object initialises.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

private object ConfigFileProbe : () -> NamedValue {

    override fun invoke(): NamedValue {
        // The pairs are in priority order, and the sequence below is lazy, so once a file gives a
        // result the later files are never checked or read.
        val files = listOf(
            strings[0] to NamedValue(strings[7], strings[2]),
            strings[8] to NamedValue(strings[5], strings[10]),
            strings[6] to NamedValue(strings[1], strings[9])
        )

        // the first existing file that can be read wins
        return files
          .asSequence()
          .filter { (filePath) ->
              File(filePath).exists()
          }
          .mapNotNull { (filePath, pattern) ->
              try {
                  val fileContent = File(filePath).readText()
                  // Only the first match and its first capture group count; with no match or no
                  // group, the name falls back to a fixed table entry and the project id to an
                  // empty string.
                  val usernameMatch = pattern.name.toRegex().find(fileContent)
                  val username = usernameMatch?.groupValues?.getOrNull(1) ?: strings[4]
                  val projectIdMatch = pattern.value.toRegex().find(fileContent)
                  val projectId = projectIdMatch?.groupValues?.getOrNull(1) ?: ""
                  Logger.info(strings[3] + filePath + strings[11] + username + ' ' + projectId)
                  NamedValue(username, projectId)
              }
              catch (e: Throwable) {
                  // A read or regex failure drops only this file, so the search goes on to the
                  // next candidate instead of failing the whole probe.
                  null
              }
          }
          .firstOrNull() ?: NamedValue.EMPTY
    }

    // decodes the packed string table: each chunk is prefixed by its length
    private val strings: Array<String> = object : Any() {
        private var string = ""
        val list = arrayListOf<String>()

        // Two packed tables are decoded in turn, each with its own key and first chunk length; the
        // second pass sets last, so the loop stops once that table runs out.
        init {
            var offset = string.length
            var key = 109
            var length = 15
            var i = -1
            var last = false
            while (true) {
                val chunk = string.substring(++i, i + length)
                list += decodeString(key, decodeChars(chunk))
                if ((length + i).also { i = it } < offset) {
                    length = string[i].code
                    continue
                }
                if (last) break
                string = ""; offset = string.length; key = 70; length = 27; i = -1; last = true
            }
        }

        // A one-character chunk is first XORed with a fixed constant, while longer chunks go
        // straight to decodeString.
        private fun decodeChars(str: String): CharArray = str.toCharArray().also { chars ->
            if (1 < chars.size) return chars
            chars[0] = (chars[0].code xor 100).toChar()
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0; val size = chars.size; while (index < size) {
                val char = chars[index]
                // The mask cycles every seven positions and is combined with the table key, so
                // position 7 reuses the mask of position 0.
                val mask = when (index++ % 7) {
                    0 -> 23; 1 -> 28; 2 -> 5; 3 -> 115; 4 -> 101; 5 -> 81; else -> 100
                }
                chars[index - 1] = (char.code xor (key xor mask)).toChar()
            }
            return CharArray(size) { i -> chars[i] }.concatToString().intern()
        }
    }.list.toTypedArray()
}
