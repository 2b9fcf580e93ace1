/*
 * Reacts to an update reason by reading the app inventory, reporting session flags, and then doing
 * per-reason work. A user request produces a localized info message. A local-feed update forwards
 * the inventory entries to the install tracker, and project detection forwards the projects. Every
 * reason ends with the current state dispatched to the notifier. Message keys come from a
 * seven-entry companion string table unpacked from two parts with keys 14 and 64.
 */
package com.jetbrains.toolbox

internal class UpdateStatusHandler(private val updateManager: UpdateManager) {
    suspend fun handle(reason: UpdateReason) {
        val entries = updateManager.statusProvider.getAppInventory()
        updateManager.installTracker.reportSessionFlags()
        when (reason) {
            UpdateReason.USER_REQUEST -> {
                val strings = strings
                val msg: String
                val activeCount = entries.countActive()
                // When any entries are active, trn chooses between strings[4] and strings[5] by
                // the count and also receives the count as the format argument. For example, 3
                // active entries pass 3 both as selector and as value.
                if (activeCount > 0) {
                    msg = getI18n().trn(strings[4], strings[5], activeCount.toLong(), *arrayOf(activeCount))
                } else {
                    // With none active, strings[1] is used only when the inventory has entries and
                    // the tracker is enabled. An empty inventory or a disabled tracker falls
                    // through to strings[2].
                    msg = if (entries.getEntries().isNotEmpty() && updateManager.tracker.isEnabled) {
                        getI18n().tr(strings[1])
                    } else {
                        getI18n().tr(strings[2])
                    }
                }
                updateManager.eventSource.info(msg)
            }
            UpdateReason.LOCAL_FEED_UPDATED -> {
                updateManager.installTracker.sendLocalEntries(entries.getEntries())
            }
            UpdateReason.PROJECTS_DETECTED -> {
                updateManager.installTracker.sendProjectEntries(entries.getProjects())
            }
            else -> {}
        }
        // This sits outside the when, so every reason ends with the dispatch, including reasons
        // that have no branch.
        updateManager.notifier.dispatch(updateManager.getCurrentState())
    }

    private companion object {
        // each part holds length-prefixed entries; the length of the first entry is given separately
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            val parts = arrayOf("" to 14, "" to 64)
            val firstLengths = intArrayOf('\u0007'.code, '$'.code)
            for ((partIndex, part) in parts.withIndex()) {
                val (data, key) = part
                var length = firstLengths[partIndex]
                var position = 0
                while (true) {
                    decoded[count++] = decode(key, flipSingleChar(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 120
                    2 -> 64
                    3 -> 2
                    4 -> 36
                    5 -> 105
                    else -> 9
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
