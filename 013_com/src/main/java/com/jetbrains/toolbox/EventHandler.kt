/*
 * Decides, for each ActionEvent, whether to launch status work and whether to schedule a check. If
 * settings are enabled and the network status allows auto start, the first block handles the
 * event. Any event other than a user request or a shown window schedules a check and returns
 * there. A user request or shown window launches enableStatus when the scheduler's enabled check
 * passes, and returns early only on release builds. Otherwise control reaches a walk over the
 * local catalog entries, where complete entries launch updateStatus or schedule a check by the
 * same event split.
 */
package com.jetbrains.toolbox

/**
 * Reacts to [ActionEvent]s by scheduling a check and, for user requests and shown windows,
 * launching status updates.
 */
private class EventHandler(private val scheduler: UpdateScheduler) : Function1<ActionEvent, Unit> {

    companion object {
        private val paramName = decodeString(
            71,
            xorKeyChars("")
        )

        private fun xorKeyChars(keyChars: String): CharArray {
            val chars = keyChars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 41).toChar()
            }
            return chars
        }

        private fun decodeString(decodeFactor: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) return String(chars).intern()
                var char = chars[index]
                val key = when (index % 7) {
                    0 -> 21
                    1 -> 46
                    2 -> 114
                    3 -> 113
                    4 -> 99
                    5 -> 117
                    else -> 41
                }
                var xorChar = decodeFactor xor key
                var decodedChar = char.code xor xorChar
                val s71Chars = decodedChar.toChar()
                chars[index++] = s71Chars
            }
        }
    }

    override fun invoke(event: ActionEvent) {
        handleEvent(event)
    }

    fun handleEvent(event: ActionEvent) {
        // Read once, so both blocks and every loop pass use the same value.
        val isRelease = InstalledTool.isRelease()
        if (scheduler.getSettings().isEnabled() && scheduler.getNetwork().status()
                .isAutoStart()
        ) {
            when (event) {
                ActionEvent.USER_REQUEST, ActionEvent.WINDOW_SHOWN -> {
                    // If this check fails, or the build is not a release, control falls through to
                    // the catalog walk. So a non-release user request can launch both enableStatus
                    // and updateStatus.
                    if (scheduler.getEnabled().invoke()) {
                        Application.launch { scheduler.enableStatus() }
                        if (isRelease) {
                            scheduler.scheduleCheck()
                            return
                        }
                    }
                }

                else -> {
                    scheduler.scheduleCheck()
                    return
                }
            }
        }
        val catalog = scheduler.getAppStore().getCatalog()
        // For a user request or shown window on a non-release build, the loop neither returns nor
        // breaks. updateStatus is then launched once for each complete entry, and no check is
        // scheduled.
        for (entry in catalog.getLocalEntries()) {
            if (entry.isComplete()) {
                when (event) {
                    ActionEvent.USER_REQUEST, ActionEvent.WINDOW_SHOWN -> {
                        Application.launch { scheduler.updateStatus(catalog) }

                        if (isRelease) {
                            scheduler.scheduleCheck()
                            return
                        }
                    }

                    else -> {
                        scheduler.scheduleCheck()
                        return
                    }
                }
            }
            // On a release build only the first entry is examined. If that entry is not complete,
            // the method ends without scheduling a check.
            if (isRelease) break
        }
    }
}
