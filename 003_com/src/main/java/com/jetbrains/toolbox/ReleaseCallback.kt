/*
 * Given a BaseInstaller, calls its onRepair with the item read from the ItemHolder it was built
 * with. The holder is kept rather than its item, so the item is read each time the callback runs.
 * The companion decodes one string when the class loads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ReleaseCallback(
    private val holder: ItemHolder
) : Lambda<Unit>(1), (BaseInstaller) -> Unit {
    override fun invoke(p1: BaseInstaller): Unit {
        apply(p1)
        return Unit
    }

    fun apply(installer: BaseInstaller) {
        installer.onRepair(holder.item)
    }

    companion object {
        private val message: String = decode(2, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // This step applies only when the input has exactly one character.
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 85
                    2 -> 36
                    3 -> 8
                    4 -> 17
                    5 -> 94
                    else -> 100
                }
                // The mask repeats every seven positions, and each mask is combined with the key 2
                // before the xor.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
