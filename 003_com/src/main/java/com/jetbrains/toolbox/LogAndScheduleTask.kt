/*
 * First stage of a two-step action: execute logs a decoded prefix followed by the info's
 * description, then hands the manager's scheduler a LogAndRunTask that wraps this object.
 * performAction therefore runs later, when the scheduler runs that task, not during execute. The
 * four constructor values are public so the follow-up task can read them.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class LogAndScheduleTask(
    val `mgr`: com.jetbrains.toolbox.SessionManager2,
    val `info`: com.jetbrains.toolbox.EncodedContent,
    val `callback`: com.jetbrains.toolbox.LockReleaser,
    val `flag`: Boolean
) : Function0<Unit> {
    override fun invoke() {
        execute()
    }

    fun execute() {
        W7.i.b(
            logPrefix + `info`.description
        )
        // Passing this, rather than copies of the values, lets LogAndRunTask read mgr, info,
        // callback and flag from the owner.
        com.jetbrains.toolbox.SessionManager2.getScheduler(`mgr`).schedule(
            com.jetbrains.toolbox.LogAndRunTask(this)
        )
    }

    companion object {
        private val logPrefix: String = decodeString(104, decodeChars(""))
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            // Input of one character gets an extra xor with 0x58 before the index-based pass.
            if (carr.size < 2) {
                carr[0] = (carr[0].code xor 0x58).toChar()
            }
            return carr
        }

        private fun decodeString(vc: Int, carr: CharArray): String {
            for (i in carr.indices) {
                carr[i] = (carr[i].code xor (vc xor when (i % 7) {
                    0 -> 109
                    1 -> 107
                    2 -> 8
                    3 -> 18
                    4 -> 48
                    5 -> 48
                    else -> 88
                })).toChar()
            }
            return String(carr).intern()
        }
    }
}
