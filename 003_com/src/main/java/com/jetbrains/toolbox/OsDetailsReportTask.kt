/*
 * A timer task that pushes the current settings through the shared reporter, compared against a
 * fresh AppSettings, and then posts two events in the OS details group. The event names come from
 * a four-slot table. The companion decodes this table once, from two packed blocks: the first with
 * key 59 and the second with key 3.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsReportTask(private val systemStatsReporter: SystemStatsReporter) : TimerTask() {
    companion object {
        private val messages: Array<String>

        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var str = ""
            var len = 4
            var j = -1
            var key = 59
            var secondBlock = false
            // Walks one block segment by segment. When the first block runs out, the loop switches
            // once to the second block, and it ends when that block also runs out.
            while (true) {
                j++
                decoded[count++] = decodeString(key, toXorChars(str.substring(j, j + len)))
                j += len
                if (j < str.length) {
                    len = str[j].code
                    continue
                }
                // secondBlock makes the switch happen only once, so the loop cannot restart the
                // first block.
                if (secondBlock) {
                    break
                }
                // Continue with the second encoded block.
                str = ""
                // Resets to the second block. j = -1 makes the j++ at the top land on index 0, and
                // 7 is the length of that block's first segment.
                len = 7
                j = -1
                key = 3
                secondBlock = true
            }

            messages = decoded as Array<String>
    	}

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                xorChars[0] = (xorChars[0].code xor 0x61).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 38
                        1 -> 66
                        2 -> 67
                        3 -> 16
                        4 -> 115
                        5 -> 2
                        else -> 97
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }

    override fun run() {
        // Passes the current settings and a new default AppSettings to the reporter together with
        // the flag true. The settings report always goes before the two events.
        systemStatsReporter.reportSettingsChanges(systemStatsReporter.appInfoProvider.getSettings(), AppSettings(), true)
        // Only slots 0 and 2 of the table are sent from this task.
        systemStatsReporter.reportEventWithFlag(ReportGroup.OS_DETAILS_GROUP.getGroupName(), messages[0], ConfigBuilder.objectOf())
        systemStatsReporter.reportEventWithFlag(ReportGroup.OS_DETAILS_GROUP.getGroupName(), messages[2], ConfigBuilder.objectOf())
    }
}
