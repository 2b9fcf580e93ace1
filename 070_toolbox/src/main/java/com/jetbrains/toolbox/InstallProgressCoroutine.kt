/*
 * Looks up an installed item by id and name, builds its launch info and asks the task runner to
 * start it. The user gets a notification at each point where the flow stops early. All
 * notification and log text comes from chalk.table, which is filled on first access to that
 * object, before invokeSuspend reads any entry.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class InstallProgressCoroutine(
    private val installer: ItemInstaller2,
    private val itemId: String,
    private val itemName: String
) {

    // Decodes the message and log string table
    private object chalk {
        val table: Array<String>

        /**
         * Reads the source as length-prefixed chunks, where the character before each chunk gives
         * its length. Each chunk is decoded and stored in order. When the first source runs out, a
         * second pass with its own key and first length keeps filling the same array.
         */
        init {
            val decoded = Array(10) { "" }
            var count = 0
            var source = ""
            var length = "".length
            var chunk = '\u000e'.code
            var key = 116
            var index = -1
            var secondPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                source = ""
                length = "".length
                chunk = '\u001b'.code
                key = 111
                index = -1
                secondPart = true
            }
            table = decoded
        }

        /**
         * A chunk of a single character gets an extra xor with 0x40 before the shared decode,
         * while longer chunks pass through unchanged.
         */
        private fun toChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor mask, and the mask cycles every seven positions, so
         * positions 0 and 7 both use key xor 102. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 102
                    1 -> 17
                    2 -> 99
                    3 -> 46
                    4 -> 88
                    5 -> 71
                    else -> 64
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun invokeSuspend(progress: ProgressController) {
        // A null lookup means the item is not installed, so the user is notified and nothing else
        // runs.
        val local = installer.statusState.getInstalled().getItem(itemId, itemName)
        if (local == null) {
            installer.notifier.notify(chalk.table[0])
            return
        }
        Logger.info(chalk.table[9] + local.getItem().getId())

        val installItem = local.buildLaunchInfo(installer.itemInstallManager, true)
        if (installItem == null) {
            installer.notifier.notify(i18n.tr(chalk.table[8]))
            return
        }

        val item = local.getItem()
        val fullInstallHelper = installer.taskRunner
        // A non-null lifetime hands off to continueInstall. A null one falls through to a log line
        // and a notice naming the channel.
        val lifetime = fullInstallHelper.runForItem(item, progress)
        if (lifetime != null) {
            installer.continueInstall(local, installItem, lifetime, false)
            return
        }

        val itemString = installItem.getChannel().getName()
        Logger.c(chalk.table[3] + itemString + chalk.table[7])

        installer.notifier.notify(i18n.tr(chalk.table[1], itemString))
    }

}
