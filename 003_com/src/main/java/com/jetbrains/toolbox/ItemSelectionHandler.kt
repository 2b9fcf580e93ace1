/*
 * Turns an InstalledApp into a listener notification: handle wraps the app in a CancelCallback and
 * passes it to ActionManager.notifyListeners. That callback calls onStop with the app on each
 * BaseInstaller it is applied to. The companion decodes one string when the class loads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemSelectionHandler(
    private val actionManager: ActionManager
) : Lambda<Unit>(1), (InstalledApp) -> Unit {
    override fun invoke(p1: InstalledApp): Unit {
        handle(p1)
        return Unit
    }

    fun handle(app: InstalledApp) {
        actionManager.notifyListeners(CancelCallback(app))
    }

    companion object {
        private val message: String = decode(13, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-character input gets this xor; other arrays reach decode unchanged.
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 2
                    2 -> 17
                    3 -> 25
                    4 -> 21
                    5 -> 64
                    else -> 45
                }
                // Index 0 and index 7 both use the first table entry, because the mask choice
                // wraps every seven characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
