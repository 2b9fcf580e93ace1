/*
 * Runs one update check for a stored ChangeEvent. The check is wrapped in a progress task created
 * with normal priority and a title decoded when the class loads, and that task is unregistered
 * once the check returns.
 */
package com.jetbrains.toolbox

internal class LaunchJobAction(
    private val activationHandler: ActivationHandler,
    private val task: ChangeEvent
) : () -> Unit {

    companion object {
        private val jobTitle: String = decode(33, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 47
                    1 -> 13
                    2 -> 8
                    3 -> 48
                    4 -> 68
                    5 -> 3
                    else -> 47
                }
                // The key is combined with a mask chosen by index mod 7 before each char is XORed.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        val progress: DownloadController = activationHandler.updateScheduler.channelProvider.createTask(
            jobTitle,
            Priority.NORMAL
        )

        activationHandler.updateScheduler.checkForUpdatesOf(task, progress)
        // Unregistering only after checkForUpdatesOf returns keeps the task registered for the
        // whole check.
        progress.unregister()
    }
}
