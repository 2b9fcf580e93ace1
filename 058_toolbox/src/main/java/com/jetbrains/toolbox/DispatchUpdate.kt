/*
 * Runs as a deferred callback that logs a fixed message and then starts the update through
 * UpdateManager.runUpdateFor, passing the manager, callback, item and force flag held by the
 * LogAndDispatch instance that created it.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class DispatchUpdate(private val parent: LogAndDispatch) : Function0<Unit> {

    override fun invoke(): Unit {
        dispatchUpdate()

        return Unit
    }

    fun dispatchUpdate() {
        W7.i.b(logMessage)

        // The parent's callback is cast to Action before the call, so if it is not an Action a
        // ClassCastException is thrown and no update starts.
        UpdateManager.runUpdateFor(
            parent.manager,
            parent.callback as Action,
            parent.item,
            parent.force
        )
    }

    companion object {
        private val logMessage = decode(33, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 44
                    1 -> 116
                    2 -> 20
                    3 -> 30
                    4 -> 98
                    5 -> 87
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
