/*
 * Runs an install step. It first passes a message, decoded once in the companion, to ZVk.Zd.Zd. It
 * then asks the install task's tool manager to download and run, using that task's callback,
 * product info and force flag.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.Za.ZVk

class LoggedTask internal constructor(
    private val installTask: InstallTask
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        ZVk.Zd.Zd(message)
        installTask.toolManager.downloadAndRunFor(
            installTask.callback, installTask.productInfo,
            installTask.force
        )
    }

    companion object {
        /**
         * Decoded once at class load with key 54, after toChars has XORed any lone character with
         * 0x31.
         */
        private val message = decode(54, toChars(""))

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 122
                    2 -> 118
                    3 -> 81
                    4 -> 59
                    5 -> 11
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
