/*
 * Fills a Zga target with update-state entries through target.Za, using keys from a ten-entry
 * string table that the companion decodes once. When a current build is present, it writes a true
 * flag, the build number, its meta and the names that the update checker's settings report for
 * that build. Otherwise it writes a false flag and an empty array. Both paths then write a fixed
 * pair taken from the table, followed by the result of combining a new update check with
 * productInfos.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

internal class StateWriter2(
    private val updateChecker: UpdateChecker,
    private val currentBuild: ProductInfo?,
    private val productInfos: List<ProductInfo?>?
) : Lambda<Unit>(1), Function1<Zga, Unit> {
    override fun invoke(target: Zga) {
        if (currentBuild != null) {
            target.Za(strings[0], true)
            target.Za(strings[5], currentBuild.buildNumber)
            target.Za(strings[6], currentBuild.meta)
            // The mapped list of JSON elements becomes the single element of an array.
            target.Za(
                strings[8],
                arrayOf(updateChecker.settingsOf()
                    .namesFor(currentBuild).map { value: String -> value.toJsonElement() })
            )
        } else {
            target.Za(strings[9], false)
            target.Za(strings[3], arrayOf())
        }
        target.Za(strings[2], strings[1])
        // checkForUpdate is called on every invoke, and its result is passed with productInfos to
        // buildResultOf.
        target.Za(
            strings[4], updateChecker.buildResultOf(
                updateChecker.contextOf()
                    .checkForUpdate(), productInfos
            )
        )

    }

    companion object {
        private val strings = Array(10) { "" }.also { table ->
            val count = unpack("", 15, 25, table, 0)
            // The second block starts at the slot the first block returned, so the two decoded
            // runs fill the table back to back, each with its own key.
            unpack("", 20, 124, table, count)
        }

        // Decodes length-prefixed segments of an encoded block into the table, returning the next free slot.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, toChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 118
                    1 -> 41
                    2 -> 102
                    3 -> 58
                    4 -> 119
                    5 -> 115
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
