/*
 * Chooses the platform-specific installer for the running system and starts binaries found on the
 * path. Its messages come from a small string table that the companion's init builds once. The
 * init loop walks two packed tables chunk by chunk, passing each chunk through unmask and then
 * decode, and stores the results in order.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sF

class InstallerFactory private constructor() {

    companion object {
        private val strings: Array<String>

        init {
            // Decodes two packed string tables, the first with seed 79 and the second with seed 118
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var length = "".length
            var chunkLength = 10
            var offset = -1
            var seed = 79
            var lastTable = false
            while (true) {
                offset++
                decoded[count++] = decode(seed, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // The character right after a chunk gives the next chunk's length, and the
                    // offset++ at the top of the loop then steps past it.
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastTable) break
                packed = ""
                length = "".length
                chunkLength = 7
                offset = -1
                seed = 118
                lastTable = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        fun create(context: Context, item: File): BaseInstaller {
            return when {
                // The checks run in order, so Windows is chosen first if more than one were true;
                // any other system ends in an IllegalStateException.
                Settings2.isWindows() -> UpdateInstaller3(context, item)
                Settings2.isLinux() -> SourceInstaller(context, item)
                Settings2.isMac() -> ToolboxInstaller(context, item)
                else -> throw IllegalStateException(strings[1])
            }
        }

        fun launch(binary: String, vararg args: String): Boolean {
            // Returns false without running anything when the binary is not on the path; otherwise
            // the result of execute is not checked, and true is returned.
            return AppPaths.findOnPath(binary)?.let {
                ProcessRunner.execute(it, sF.j(args), AppPaths.getParentDir())
                true
            } ?: false
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x74; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 58
                    2 -> 114
                    3 -> 47
                    4 -> 88
                    5 -> 87
                    else -> 116
                }
                // Each char is XORed with the seed XORed with a mask picked by index mod 7, so
                // with seed 79 the char at index 8 uses mask 58 and is XORed with 117.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
