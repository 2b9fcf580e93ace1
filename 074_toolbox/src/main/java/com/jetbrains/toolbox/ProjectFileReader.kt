/*
 * Reads one project's config file and turns the first matching entry inside a marked section into
 * a ProjectDescriptor, falling back to the empty descriptor. ProjectListProcessor.resolveConfig
 * passes a reader to computeIfAbsent, so apply runs only when the registry has no entry for that
 * file path. Parsing starts after a line beginning with a marker from the string table, which the
 * companion object builds once on first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectDescriptor
import java.io.File
import java.util.function.Function
import org.tinylog.kotlin.Logger

class ProjectFileReader(private val file: File, private val project: Project) : Function<String, ProjectDescriptor> {
    /**
     * The key is ignored; the result depends only on the file given to the constructor.
     */
    override fun apply(key: String): ProjectDescriptor {
        try {
            if (!file.exists()) return ProjectDescriptor.empty()
            var shouldParse = false
            for (line in file.readLines()) {
                // The marker line itself is skipped, so matching starts on the next line.
                if (line.startsWith(strings[3])) {
                    shouldParse = true
                    continue
                }
                if (!shouldParse) continue
                // Leaving the section still lets the current line be checked.
                if (line.startsWith("") && !line.startsWith(strings[5])) {
                    shouldParse = false
                }
                // Empty pieces are dropped so a leading separator does not shift the indices, e.g.
                // a split giving empty, A, B becomes A, B.
                val parts = Regex(strings[1]).split(line).filter { it.isNotEmpty() }
                if (parts.size > 1 && parts[0] == strings[0]) {
                    return ProjectDescriptor(parts[1])
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable turns any read or parse failure into a logged message carrying
            // the project path, and the method then returns the empty descriptor.
            Logger.b(e, "${strings[6]}${project.path}${strings[2]}${e.message}")
        }
        return ProjectDescriptor.empty()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 3
            var offset = -1
            var key = 8
            var lastPart = false
            while (true) {
                // Offset starts at -1, so this increment puts the first read at 0; for later
                // chunks it steps past the length char.
                offset++
                table[count++] = decode(key, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                length = encoded.length
                chunkLength = 17
                offset = -1
                key = 95
                lastPart = true
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        /**
         * XORs each char with seed xor a mask that cycles every seven positions; for example,
         * index 8 gives 8 % 7 = 1, so mask 38.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 38
                    2 -> 22
                    3 -> 23
                    4 -> 75
                    5 -> 46
                    else -> 55
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
