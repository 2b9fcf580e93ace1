/*
 * Runs a catalog's local entries through install or update under one parent progress task. The
 * task is reset and registered with the manager's progress manager; each entry with a resolvable
 * installation gets its own indeterminate progress item, then a launcher refresh and the manager's
 * refresh action. Launchers are refreshed once more when the loop ends, whether normally or by an
 * exception, which is rethrown.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

internal class ProcessItemsAction(private val manager: UpdateManager) : (EntryCatalog, DownloadTask) -> Unit {

    override fun invoke(p0: EntryCatalog, p1: DownloadTask) = processItems(p0, p1)

    private fun processItems(catalog: EntryCatalog, task: DownloadTask) {
        val debug = InstalledTool.isDebug
        task.reset()
        // If registration yields null, the failure is logged and shown as an error, and the method
        // returns before any entry is processed or launchers are refreshed.
        val parentTask = UpdateManager.progressManager(manager = manager).registerDefault(task) ?: run {
            ZVk.Zd.Zc(strings[5])
            UpdateManager.notifier(manager = manager).showError(strings[3])
            return
        }
        try {
            for (entry in catalog.localEntries) {
                if (!debug) return
                if (parentTask.isEnabled) break
                // Entries whose installation cannot be resolved are skipped without opening a
                // progress item.
                val installationInfo = entry.resolveInstallation(false, UpdateManager.launchers(manager = manager)) ?: continue
                val itemTask =
                    UpdateManager.progressManager(manager = manager).open(entry.tool, strings[0], DownloadStatus.INDETERMINATE)
                // A missing progress item is logged with the entry's tool, and that entry is
                // skipped.
                if (itemTask == null) {
                    ZVk.Zd.Zd(strings[6] + entry.tool + strings[1])
                    if (debug) continue
                }
                // Each item's view is subscribed to the parent task's start events through an
                // UpdateCheckAction.
                parentTask.startObservable.subscribe(action = UpdateCheckAction(view = itemTask))
                try {
                    if (entry.isInstalled) {
                        UpdateManager.updateTool(manager = manager,
                                                 installationInfo = installationInfo,
                                                 progressWindow = itemTask!!)
                        // Installed entries stop after the update, so installTool runs only for
                        // entries not yet installed.
                        if (debug) continue
                    }
                    UpdateManager.installTool(manager,
                                              entry,
                                              installationInfo,
                                              itemTask!!,
                                              false)
                } finally {
                    UpdateManager.launchers(manager = manager).refresh()
                    ActionRunner.runAction(action = UpdateManager.refreshAction(manager = manager))
                    itemTask!!.notifyChanged()
                }
            }
        } catch (t: Throwable) {
            UpdateManager.launchers(manager = manager).refresh()
            throw t
        }
        UpdateManager.launchers(manager = manager).refresh()
    }

    companion object {
        private val strings: Array<String> = unpack()

        // Splits the two encoded blocks into length-prefixed chunks and decodes each chunk
        private fun unpack(): Array<String> {
            // Seven strings result; processItems reads indexes 0, 1, 3, 5 and 6.
            val result = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var key = 107
            var chunk = '\t'.code
            var pos = -1
            var lastBlock = false
            while (true) {
                pos++
                result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) break
                data = ""
                key = 26
                chunk = '\u001d'.code
                pos = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 91
                    1 -> 93
                    2 -> 56
                    3 -> 60
                    4 -> 36
                    5 -> 78
                    else -> 26
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
