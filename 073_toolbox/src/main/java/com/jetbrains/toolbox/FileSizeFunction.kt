/*
 * Adapts FileUtils.directorySize to java.util.function.Function so that a size can be computed
 * lazily, as SizeTracker does through ConcurrentHashMap.computeIfAbsent. apply ignores its
 * argument and always measures the path given to the constructor. Build each instance with the
 * same path as the key it computes for. The companion decodes paramName once with the
 * seven-position XOR pass shared by this package.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function
import org.jetbrains.annotations.NotNull

internal class FileSizeFunction<T, R>(@NotNull private val path: String) : Function<String, Long> {
    override fun apply(p: String): Long {
        return FileUtils.directorySize(File(path))
    }

    private companion object {
        private val paramName: String = xorDecode(27, toXorChars(""))

        private fun toXorChars(s : String): CharArray {
            val chars = s.toCharArray()

            if (chars.size < 2) {
                // A one-character input is XORed with 0x4F first. Longer inputs skip this step.
                chars[0] = (chars[0].code xor 0x4F).toChar()
            }

            return chars
        }

        private fun xorDecode(i : Int, cs: CharArray): String {
            var indexToDecode = i
            var k = 0
            var charactersToDecode = cs
            val length = cs.size

            while (k < length) {
                charactersToDecode[k] = when (k % 7) {
                    0 -> '('.code xor indexToDecode xor charactersToDecode[k].code
                    1 -> '\u0005'.code xor indexToDecode xor charactersToDecode[k].code
                    2 -> '\u0012'.code xor indexToDecode xor charactersToDecode[k].code
                    3 -> 'h'.code xor indexToDecode xor charactersToDecode[k].code
                    4 -> 'b'.code xor indexToDecode xor charactersToDecode[k].code
                    5 -> 'M'.code xor indexToDecode xor charactersToDecode[k].code
                    else -> 'O'.code xor indexToDecode xor charactersToDecode[k].code
                }.toChar()

                k++
            }

            return String(charactersToDecode).intern()
        }


    }
}
