/*
 * Writes or clears four path settings in a ConfigFile, based on an optional base directory.
 * writePaths trims the directory and passes it through StringsKt.b. When the result is empty it
 * removes four keys. Otherwise it stores metadata for four files, each named by appending a suffix
 * to the result. The keys and suffixes come from a fourteen-slot table that the companion fills in
 * two passes at class initialisation.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.StringsKt

internal class PathSettingsAction(
    private val baseDir: String?
) : Function1<ConfigFile, Unit> {
    override fun invoke(q: ConfigFile) {
        this.writePaths(q)
    }

    fun writePaths(q: ConfigFile) {
        // The buffer only matters when the result is empty: if it is non-null, the call ends after
        // the removals.
        val buffer: IntArray? = InstalledApp.getBuffer()
        // A null baseDir becomes an empty string, so it is trimmed rather than dereferenced.
        val s: String =
            StringsKt.b((baseDir ?: "").trim(), "");
        // If the result is empty and buffer is null, the four removals are followed by the four
        // writes below with an empty prefix, so each File is just its suffix.
        if (s.isEmpty()) {
            q.removeValue(strings[6])
            q.removeValue(strings[8])
            q.removeValue(strings[2])
            q.removeValue(strings[0])
            if (buffer != null) {
                return
            }
        }
        // Each write pairs a key slot with a suffix slot: slot 12 gets the metadata of File(s +
        // slot 4). createMetadata receives the File, not the path string.
        q.setValue(strings[12], StandardInstaller.createMetadata(File(s + strings[4])))
        q.setValue(strings[5], StandardInstaller.createMetadata(File(s + strings[10])))
        q.setValue(strings[11], StandardInstaller.createMetadata(File(s + strings[9])))
        q.setValue(strings[3], StandardInstaller.createMetadata(File(s + strings[13])))
    }

    companion object {
        private val strings: Array<String>

        /**
         * The first section begins with a 13-char segment under key 6. When it runs out, source is
         * reset, index goes back to -1, and a second section begins with a 16-char segment under
         * key 74. count keeps rising, so the second section's strings follow the first's. The loop
         * ends the second time source runs out.
         */
        init {
            // Two packed sections of length-prefixed segments, each decoded with its own key.
            val decoded: Array<String> = Array(14, { "" })
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = 13
            var index = -1
            var key = 6
            var secondSection = false
            while (true) {
                index++
                decoded[count++] = xorDecode(key, toXorChars(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = source[index].code
                    continue
                }
                if (secondSection) {
                    break
                }
                source = ""
                length = source.length
                segmentLength = 16
                index = -1
                key = 74
                secondSection = true
            }
            strings = decoded
        }

        @JvmStatic
        private fun toXorChars(str: String): CharArray {
            val chars: CharArray = str.toCharArray()
            // A lone char is XORed with 66 before the table mask is applied.
            if (chars.size < 2) {
                var index: Int = 0
                val char0: Char = chars[0]
                chars[index] = (char0.code xor 66.toChar().code).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rolling seven-entry table.
        @JvmStatic
        private fun xorDecode(xKey: Int, chars: CharArray): String {
            var eKey: Int;
            for (index in chars.indices) {
                // With key 6, index 0 masks with 6 xor 62 = 56. With key 74, the same index masks
                // with 74 xor 62 = 116.
                eKey = when (index % 7) {
                    0 -> 62
                    1 -> 101
                    2 -> 85
                    3 -> 124
                    4 -> 45
                    5 -> 94
                    else -> 66
                }
                val char: Char = chars[index]
                val eChar: Char = (xKey xor eKey).toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            return String(chars).intern()
        }
    }
}
