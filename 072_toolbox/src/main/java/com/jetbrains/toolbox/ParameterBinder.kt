/*
 * Passes a TaskRunner's two AppContexts to a Context: b forwards to applyTo, which calls
 * onTransfer with the runner's target first and its fileTree second. TaskRunner.run hands one of
 * these to presenter.forEachHandler after the uninstall step succeeds and before installFromFile.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vr

internal class ParameterBinder(val taskRunner: TaskRunner) : vr<Context, Unit> {

    override fun b(p1: Context) {
        this.applyTo(p1)
    }

    fun applyTo(context: Context) {
        context.onTransfer(taskRunner.target, taskRunner.fileTree)
    }

    companion object {

        private val parameterName = decode(94, mask(""))

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt chosen by its index mod 7. At index 7 the cycle
         * restarts at salt 2, giving the mask 94 xor 2 = 92.
         */
        private fun decode(key: Int, value: CharArray): String {
            var index = 0

            while (true) {
                if (value.size <= index) {
                    return String(value).intern()
                }

                val salt: Int
                when (index % 7) {
                    0 -> salt = 2
                    1 -> salt = 35
                    2 -> salt = 13
                    3 -> salt = 63
                    4 -> salt = 20
                    5 -> salt = 108
                    else -> salt = 56
                }

                value[index] = (value[index].code xor (key xor salt)).toChar()
                ++index
            }
        }
    }
}
