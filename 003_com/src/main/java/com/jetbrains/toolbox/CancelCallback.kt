/*
 * Adapts one InstalledApp into a one-argument function that calls onStop with that app on
 * whichever BaseInstaller it is given. ItemSelectionHandler creates it and passes it to
 * ActionManager.notifyListeners. The companion decodes one string when the class loads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class CancelCallback(
    val item: InstalledApp
) : Lambda<Unit>(1), (BaseInstaller) -> Unit {
    override fun invoke(p1: BaseInstaller): Unit {
        apply(p1)
        return Unit
    }

    fun apply(installer: BaseInstaller) {
        installer.onStop(item)
    }

    companion object {
        private val message: String = decode(70, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a single-character input gets this extra xor before decode; longer arrays
                // pass through unchanged.
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 126
                    2 -> 118
                    3 -> 72
                    4 -> 50
                    5 -> 123
                    else -> 49
                }
                // The mask is picked by index mod 7, so index 8 uses the second table entry,
                // combined with the key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
