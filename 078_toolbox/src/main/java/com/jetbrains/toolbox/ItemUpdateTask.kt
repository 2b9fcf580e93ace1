/*
 * Updates the installed items whose hit count's title the shared validator accepts, one at a time,
 * and always logs how many there are. When there is at least one, a visible parent task is
 * created, each item gets a hidden child task that is passed to the executor's update, and the
 * parent is advanced by one after each item. A failure on one item is logged and does not stop the
 * remaining items.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ItemUpdateTask(private val scheduleHandler: ScheduleHandler) : () -> Unit {

    override fun invoke() = process()

    fun process() {
        val installedItems = ToolboxUpdater.getExecutor(scheduleHandler.toolboxUpdater).getInstalledItems()
        val itemsToUpdate = installedItems.filter { ToolboxUpdater.validator.accepts(it.getHitCount().getTitle()) }
        W7.i.b(strings[1] + itemsToUpdate.size)

        if (itemsToUpdate.isNotEmpty()) {
            // The parent's progress is set to the item count, and then addProgress(1) is called
            // once per item.
            val taskInfo = ToolboxUpdater.getProgressTracker(scheduleHandler.toolboxUpdater)
                .createTask(strings[2], ProgressKind.NORMAL).apply { setProgress(itemsToUpdate.size) }

            itemsToUpdate.forEach {
                val progInfo = ToolboxUpdater.getProgressTracker(scheduleHandler.toolboxUpdater)
                    .createTask(it.getHitCount().getLabel(), ProgressKind.HIDDEN)
                try {
                    ToolboxUpdater.getExecutor(scheduleHandler.toolboxUpdater).update(it, progInfo)
                } catch (anyException: Throwable) {
                    W7.i.b(anyException, strings[0] + it.describe())
                }

                // These lines come after the try/catch, so the child task is unregistered and the
                // parent advanced whether the update succeeded or failed.
                progInfo.unregister()
                taskInfo.addProgress(1)
            }

            // The parent is unregistered only after every item has been processed.
            taskInfo.unregister()
        }
    }

    private companion object {
        // Length-prefixed encoded string table, decoded once at class initialisation.
        @Suppress("UNCHECKED_CAST")
        private val strings = ""
            .let { extractString ->
                val result = arrayOfNulls<String>(3)
                var idx = 0
                val length = extractString.length
                // The first entry is 0x1c (28) characters long; each later length is read from the
                // character after an entry, and the loop ends once pos reaches the end of the
                // string.
                var size = 0x1c
                var pos = -1
                while (true) {
                    pos++
                    result[idx++] = decode(34, toMaskedChars(extractString.substring(pos, pos + size)))
                    pos += size
                    if (pos >= length) break
                    size = extractString[pos].toInt()
                }
                result as Array<String>
            }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x18).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 69
                    1 -> 92
                    2 -> 47
                    3 -> 34
                    4 -> 14
                    5 -> 119
                    else -> 24
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
