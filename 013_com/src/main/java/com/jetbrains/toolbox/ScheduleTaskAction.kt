/*
 * Creates a normal-status download task under a fixed title, runs the scheduler's update
 * processing for the catalog with that task, and then finishes it.
 */
package com.jetbrains.toolbox

internal class ScheduleTaskAction(
    private val handler: EventHandler,
    private val task: EntryCatalog,
) : () -> Unit {

    private companion object {
        // Task title, kept encoded and decoded once when the class loads.
        val label = decode(84, unmask(""))

        fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character input gets this extra XOR; longer text is left for decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period seven, and each character is XORed with the key
                // combined with its mask.
                val mask = when (index % 7) {
                    0 -> 20
                    1 -> 57
                    2 -> 112
                    3 -> 58
                    4 -> 46
                    5 -> 49
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun execute() {
        val downloadTask = handler.scheduler.downloadManager.createTask(label, DownloadStatus.NORMAL)
        handler.scheduler.processUpdates(task, downloadTask)
        // Finish comes only after processUpdates returns, so the task stays open for the whole
        // update run.
        downloadTask.finish()
    }

    override fun invoke() {
        execute()
    }
}
