/*
 * A timer task that logs a message and, when WindowsSystemHelper reports an unrestricted
 * connection, posts a scheduled-update event on the action manager's bus. On every path it turns
 * auto update back on at the end. The log messages come from a two-entry table decoded once in the
 * companion with key 87.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W7

class ScheduledUpdateTask(private val actionManager: ActionManager) : TimerTask() {
    override fun run() {
        // Read before the connection check. It only decides whether the second message is logged
        // after the event is posted.
        val buffer = AnalysisResult.buffer
        W7.i.b(messages[0])
        if (WindowsSystemHelper.checkUnrestrictedConnection()) {
            actionManager.eventBus.postEvent(UpdateReason.SCHEDULED_UPDATE)
            if (buffer == null) {
                // With no buffer, the same message is logged as on the restricted-connection path.
                W7.i.b(messages[1])
            }
        } else {
            W7.i.b(messages[1])
        }
        // Outside both branches, so auto update is re-enabled whether or not an event was posted.
        actionManager.setAutoUpdateEnabled(true)
    }
    companion object {
        private val messages: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val str = ""
            var j = -1
            var len = 31
            while (true) {
                j++
                decoded[count++] = decodeString(87, toXorChars(str.substring(j, j + len)))
                j += len
                if (j >= str.length) {
                    break
                }
                // The next segment length is the code of the char that follows the segment.
                len = str[j].code
            }

            decoded as Array<String>
        }

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                xorChars[0] = (xorChars[0].code xor 0x5f).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 34
                        1 -> 46
                        2 -> 100
                        3 -> 22
                        4 -> 109
                        5 -> 104
                        else -> 95
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }
}
