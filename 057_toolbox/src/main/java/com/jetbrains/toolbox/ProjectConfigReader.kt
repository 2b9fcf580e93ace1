/*
 * Reads the configuration file given at construction line by line and turns one entry in it into a
 * GitRemote, for use as the loader of a per-path cache. Once a line starting with one string-table
 * entry is seen, later lines are split on a pattern. A line whose first field equals another table
 * entry yields a GitRemote built from its second field. A missing file, no match or any thrown
 * error gives GitRemote.default; an error is also logged with the project path and message.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.GitRemote
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.function.Function

internal class ProjectConfigReader(private val file: File, private val project: Project) : Function<String, GitRemote> {

    override fun apply(path: String): GitRemote {
        try {
            if (file.exists()) {
                var remoteSection = false
                // The return inside this inline forEach leaves apply itself, so the first matching
                // line wins and later ones are never read.
                file.readLines().forEach {
                    if (it.startsWith(strings[4])) {
                        remoteSection = true
                        // The header line only switches the section on and is not split itself.
                        return@forEach
                    }
                    if (remoteSection) {
                        if (it.startsWith("") && !it.startsWith(strings[1])) {
                            remoteSection = false
                        }
                        val parts = it.split(Regex(strings[3])).filter { it.isNotEmpty() }
                        // A line needs at least two non-empty fields, so a key with no value is
                        // passed over.
                        if (parts.size > 1) {
                            if (parts[0] == strings[5]) {
                                return GitRemote(parts[1])
                            }
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            Logger.b(ex, "${strings[6]}${project.path}${strings[0]}${ex.message}")
        }
        return GitRemote.default
    }

    companion object {
        /**
         * Decoded once, when the companion is initialised, and shared by every reader.
         */
        private val strings: Array<String> = unpackStrings()

        // Decodes the string table: two blobs of length-prefixed segments, each with its own seed.
        private fun unpackStrings(): Array<String> {
            // There are seven slots, filled in order from the first blob and then the second.
            val out = arrayOfNulls<String>(7)
            var count = 0
            var blob = ""
            var seed = 17
            var len = '\u0002'.code
            var pos = -1
            var secondBlob = false
            while (true) {
                // Skips the length char that comes before each segment; the first segment's length
                // is preset in len instead.
                pos++
                out[count++] = decode(seed, mask(blob.substring(pos, pos + len)))
                pos += len
                if (pos < blob.length) {
                    len = blob[pos].code
                    continue
                }
                if (secondBlob) break
                secondBlob = true
                blob = ""
                seed = 42
                len = '\u0003'.code
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        /**
         * Only single-char segments get the extra xor before decoding.
         */
        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with the seed combined with a key that cycles by position mod 7, so
         * the same seed and segment always give the same string, which is then interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 71
                    1 -> 35
                    2 -> 17
                    3 -> 111
                    4 -> 74
                    5 -> 52
                    else -> 22
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
