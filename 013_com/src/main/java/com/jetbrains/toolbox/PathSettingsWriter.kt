/*
 * Sets or clears four VM option properties that point at files under a base directory. A null base
 * path counts as empty; the path is trimmed, then Zb is applied with an empty argument. An empty
 * result removes four properties and returns, unless isRelease returned true. Otherwise each
 * property is set to ComponentUpdater.NONE's conversion of a File made by appending a decoded
 * suffix to the path.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.text.Zb

internal class PathSettingsWriter(private val basePath: String?) : Lambda<Unit>(1), Function1<VmOptions, Unit> {
    override operator fun invoke(options: VmOptions) {
        writePaths(options)
    }

    fun writePaths(options: VmOptions) {
        val projectPanel = InstalledTool.isRelease()
        val marker = basePath ?: ""
        var sanitized = marker.trim().Zb("")
        if (sanitized.isEmpty()) {
            options.removeProperty(strings[9])
            options.removeProperty(strings[3])
            options.removeProperty(strings[8])
            options.removeProperty(strings[5])
            // When isRelease returned true, an empty path does not return here. The removals above
            // are then followed by sets whose files are built from the bare suffixes alone.
            if (!projectPanel) {
                return
            }
        }
        val converter = ComponentUpdater.NONE
        // Each set pairs a property name and a file suffix from separate table entries, here the
        // name at index 1 with the suffix at index 6. The path and suffix are concatenated
        // directly, with no separator added.
        options.setProperty(strings[1], converter.convert(File(sanitized + strings[6])))
        val targetFile = File(sanitized + strings[10])
        val converted2 = converter.convert(targetFile)
        options.setProperty(strings[4], converted2)
        val layoutFile = File(sanitized + strings[13])
        val converted3 = converter.convert(layoutFile)
        options.setProperty(strings[2], converted3)
        val licenseFile = File(sanitized + strings[12])
        val converted4 = converter.convert(licenseFile)
        options.setProperty(strings[11], converted4)
    }

    companion object {
        private val strings: Array<String>

        /**
         * Reads the first block with seed 10 and a first chunk of 56 characters. On reaching its
         * end, it switches to the second block with seed 45 and a first chunk of 11. Reaching the
         * end while the seed is 45 stops the loop, and both blocks fill the one 14-entry table.
         */
        init {
            // Decodes the string table from two encoded blocks, each with its own seed.
            val bucket = arrayOfNulls<String>(14)
            var overflow = 0
            var raw = ""
            var worker = 56
            var seed = 10
            var terminator = -1
            while (true) {
                terminator++
                bucket[overflow++] = decodeString(seed, toXorChars(raw.substring(terminator, terminator + worker)))
                terminator += worker
                if (terminator < raw.length) {
                    worker = raw[terminator].code
                    continue
                }
                if (seed == 45) {
                    break
                }
                raw = ""
                worker = 11
                seed = 45
                terminator = -1
            }
            strings = bucket as Array<String>
        }

        @JvmStatic
        private fun `toXorChars`(message: String): CharArray {
            val result = message.toCharArray()
            // Only input shorter than two characters gets this extra xor with 28 on its first
            // character.
            if (result.size < 2) {
                result[0] = result[0].code.xor(28).toChar()
            }
            return result
        }

        @JvmStatic
        private fun decodeString(seed: Int, chars: CharArray): String {
            // For example, index 7 gives 7 mod 7 = 0, so key 22. That makes the mask 28 under seed
            // 10 and 59 under seed 45.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 22
                    1 -> 20
                    2 -> 111
                    3 -> 119
                    4 -> 121
                    5 -> 115
                    else -> 28
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
