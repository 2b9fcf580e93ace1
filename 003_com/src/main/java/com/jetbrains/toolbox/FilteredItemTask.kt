/*
 * Uninstalls the installed items whose settings kind passes the shared checker, and reports
 * progress while doing it. process first collects the matching items from the session client's
 * installedItems, logs how many it found, and returns early if there are none. Otherwise it opens
 * a visible progress event sized to the match count. For each item it opens a hidden event and
 * passes it to uninstallWithCallback, then removes that event and advances the total by one. The
 * outer event is removed once the loop ends.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class FilteredItemTask(private val `scher`: com.jetbrains.toolbox.ScheduleRefresh) : Function0<Unit> {
    override fun invoke() {
        process()
    }

    fun process() {
        // Only the null-ness of getBuffer's result is used: when it is null, both loops below stop
        // after their first item, so at most one item is matched and uninstalled.
        val chars = com.jetbrains.toolbox.AnalysisResult.getBuffer()
        val installedList = com.jetbrains.toolbox.SessionManager2.getClient(
            `scher`.sessionManager
        ).installedItems
        val matches = ArrayList<com.jetbrains.toolbox.AnalysisResult>()
        for (item in installedList) {
            val kind = item.settings.kind
            if (com.jetbrains.toolbox.SessionManager2.checker.accepts(kind)) {
                matches.add(item)
                if (chars == null) break
            }
        }
        val removableItems = matches as List<com.jetbrains.toolbox.AnalysisResult>
        // The count is logged before the empty check, so a count of zero is still recorded.
        W7.i.b(msgs[2] + removableItems.size)
        if (removableItems.isEmpty()) return
        val startEvent = com.jetbrains.toolbox.SessionManager2.getEventsOwner(`scher`.sessionManager)
            .startProgress(msgs[0], com.jetbrains.toolbox.ProgressType.NORMAL)
        // The total equals the match count, so with three matches the bar moves to 1, 2 and 3 and
        // ends full.
        startEvent.setTotal(removableItems.size)
        outer@ for (item in removableItems) {
            val name = item.settings.displayName
            val progressEvent = com.jetbrains.toolbox.SessionManager2.getEventsOwner(`scher`.sessionManager)
                .startProgress(name, com.jetbrains.toolbox.ProgressType.HIDDEN)
            // Catching Throwable stops one failed uninstall from ending the loop. The item's label
            // is added to the log message.
            try {
                com.jetbrains.toolbox.SessionManager2.getClient(`scher`.sessionManager)
                    .uninstallWithCallback(item, progressEvent)
            } catch (t: Throwable) {
                W7.i.b(
                    t,
                    msgs[1] + item.label
                )
            }

            // These two steps come after the try/catch, so they run whether the uninstall
            // succeeded or threw.
            progressEvent.remove()
            startEvent.addProgress(1L)
            if (chars == null) break@outer
        }
        startEvent.remove()
    }

    companion object {
        private val msgs: Array<String>
        /**
         * Input of one character gets an extra xor with 0x35. Longer input is left for the
         * index-based pass.
         */
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            if (carr.size < 2) {
                carr[0] = (carr[0].code xor 0x35).toChar()
            }
            return carr
        }

        private fun decodeString(vc: Int, carr: CharArray): String {
            for (i in carr.indices) {
                carr[i] = (carr[i].code xor (vc xor when (i % 7) {
                    0 -> 70
                    1 -> 91
                    2 -> 60
                    3 -> 79
                    4 -> 77
                    5 -> 55
                    else -> 53
                })).toChar()
            }
            return String(carr).intern()
        }

        // Decode the packed string table; each entry's length precedes it
        init {
            val strings = arrayOfNulls<String>(3)
            var idx = 0
            val packed = ""
            val length = "".length
            var count = 30
            var pos = -1
            // The table holds three entries. The first has a fixed length of 30, and each later
            // entry is preceded by a character giving its length.
            while (true) {
                pos++
                strings[idx++] = decodeString(1, decodeChars(packed.substring(pos, pos + count)))
                pos += count
                if (pos >= length) {
                    break
                }
                count = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            msgs = strings as Array<String>
        }
    }
}
