/*
 * InstallTask2 builds this after a successful install step and passes it to notifyListeners. For
 * each BaseInstaller it is applied to, it calls onUpdate with the task's other app first and its
 * app second. The companion decodes one string when the class loads, using the same xor scheme as
 * its sibling callbacks with its own key and table.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class DeploymentStarter(
    private val outer: InstallTask2
) : Lambda<Unit>(1), (BaseInstaller) -> Unit {
    override fun invoke(p1: BaseInstaller): Unit {
        apply(p1)
        return Unit
    }

    fun apply(installer: BaseInstaller) {
        // The task is kept rather than copies of its fields, so other and app are read each time
        // the callback runs.
        installer.onUpdate(this.outer.other, this.outer.app)
    }

    companion object {
        private val message: String = decode(30, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // This extra xor is applied only when the input has exactly one character.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 15
                    1 -> 108
                    2 -> 95
                    3 -> 50
                    4 -> 119
                    5 -> 76
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
