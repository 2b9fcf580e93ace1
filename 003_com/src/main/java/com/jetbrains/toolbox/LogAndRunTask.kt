/*
 * Second stage of a two-step action: when the scheduler runs it, it logs a fixed decoded message
 * and then calls SessionManager2.performAction with the manager, callback, info and flag held by
 * the LogAndScheduleTask that created it. It reads these values through its owner rather than
 * keeping copies of its own.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class LogAndRunTask(private val `owner`: com.jetbrains.toolbox.LogAndScheduleTask) :
    Function0<Unit> {
    override fun invoke() {
        execute()
    }

    fun execute() {
        W7.i.b(
            logMessage
        )
        com.jetbrains.toolbox.SessionManager2.performAction(
            `owner`.`mgr`,
            `owner`.`callback` as com.jetbrains.toolbox.ActionSession,
            `owner`.`info`,
            `owner`.`flag`
        )
    }

    companion object {
        /**
         * The message is decoded with key 18 when the companion initializes, before execute first
         * runs.
         */
        private val logMessage: String = decodeString(18, decodeChars(""))
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            if (carr.size < 2) {
                carr[0] = (carr[0].code xor 0x03).toChar()
            }
            return carr
        }

        private fun decodeString(vc: Int, carr: CharArray): String {
            var i = 0
            while (i < carr.size) {
                val label = when (i % 7) {
                    0 -> 102
                    1 -> 126
                    2 -> 43
                    3 -> 54
                    4 -> 28
                    5 -> 44
                    else -> 3
                }
                carr[i] = (carr[i].code xor (vc xor label)).toChar()
                i++
            }
            return String(carr).intern()
        }
    }
}
