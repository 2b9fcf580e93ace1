/*
 * Reacts to an application event. With the product store loaded and automatic updates on, a user
 * request or shown window triggers an update check when one is due, and any other event
 * reschedules. The current model's local entries are then scanned, and entries with updates lead
 * to installation under a progress indicator.
 */
package com.jetbrains.toolbox

internal class OnUpdateJob(
    private val scheduler: UpdateScheduler,
) : suspend (ApplicationEvent) -> Unit {

    override suspend fun invoke(reason: ApplicationEvent) {
        // Both conditions must hold for the check step; otherwise it is skipped, but the loop
        // below still runs, so with automatic updates off a USER_REQUEST still installs available
        // updates.
        if (scheduler.productStore.isLoaded() && scheduler.settingsStore.current().updates().isAutomatic()) {
            if (reason != ApplicationEvent.USER_REQUEST && reason != ApplicationEvent.WINDOW_SHOWN) {
                scheduler.scheduleNextCheck()
                return
            }
            if (scheduler.shouldCheckForUpdates()) {
                scheduler.productStore.checkForUpdates(true)
            }
        }
        val model = scheduler.modelSource.currentModel()
        val localEntries = model.localEntries
        for (entry in localEntries) {
            if (entry.isUpdateAvailable()) {
                // Only user requests and a shown window may install updates; anything else reschedules.
                if (reason != ApplicationEvent.USER_REQUEST && reason != ApplicationEvent.WINDOW_SHOWN) {
                    scheduler.scheduleNextCheck()
                    return
                }
                // installUpdates receives the whole model and runs once per entry that has an
                // update, each time under a fresh progress that is finished afterwards.
                val progress = scheduler.progressController.startProgress(strings[0], ProgressMode.NORMAL)
                scheduler.installUpdates(model, progress)
                progress.finish()
            }
        }
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is initialised.
        private val strings: Array<String> = run {
            val result = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = '\t'.code
            var position = -1
            while (true) {
                position++
                result[index++] = decode(123, toChars(packed.substring(position, position + chunk)))
                position += chunk
                if (position >= length) {
                    break
                }
                chunk = packed[position].code
            }
            result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key combined with a mask that repeats every seven positions,
         * then interns the resulting string.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 74
                    2 -> 69
                    3 -> 123
                    4 -> 114
                    5 -> 59
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
