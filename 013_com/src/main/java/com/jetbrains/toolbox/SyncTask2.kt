/*
 * Moves a tool's state into a new installation and then records the result. The manager first
 * prepares the session with the connection, then migrates from the old installation details into
 * the session. Listeners, the file entry and the saved settings are updated whether or not that
 * migration succeeded. The resolver is released and the connection notified at the end in every
 * case.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

/**
 * Synchronization for [FileEntry] with the [InstalledTool].
 */
internal class SyncTask2(val updateManager: UpdateManager, val session: InstalledTool, val connection: DownloadTask, val details: InstalledTool, val state: FileEntry) : () -> Unit {
    override fun invoke() {
        try {
            try {
                updateManager.prepare(session, connection)
                ZVk.Zd.Za("${strings[0]}$session${strings[1]}")
                updateManager.toolMigrator.migrate(session, details)
            } catch (ex: Throwable) {
                ZVk.Zd.Zb("${strings[4]}$session${strings[3]}${ex.message}")
                updateManager.logger.logWarning("${strings[2]}${ex.message}")
            }
            updateManager.notifyListeners(SyncListenerAction(this))
            updateManager.updateEntry(this.state, session.description)
            // The entry id is stored with both the new session location and the old installation
            // location.
            updateManager.settings.saveEntry(this.state.id, session.location, this.details.location)
        } finally {
            // Runs even if notifying listeners, updating the entry or saving throws.
            updateManager.resolver.release()
            connection.notifyChanged()
        }
    }

    companion object {
        private val mask = intArrayOf(9, 61, 124, 114, 15, 57, 46)

        private val strings = decodeStrings()

        // Strings are kept scrambled in length-prefixed blobs and decoded once when the class loads
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            for ((blob, key, firstSize) in listOf(Triple("", 3, '\u000c'.code), Triple("", 64, '"'.code))) {
                var size = firstSize
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, prepare(blob.substring(index, index + size)))
                    index += size
                    if (index >= blob.length) break
                    size = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
