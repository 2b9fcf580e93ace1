/*
 * Writes and removes a launcher entry for each installed item, built on the SettingsPage lifecycle
 * hooks. Start, update and error all rebuild the entry through writeDesktopFile. That method
 * records the entry path via writeEntry, refreshes the icon, composes a key-value map and hands it
 * to a shared, lazily created DesktopEntryWriter. Cancel reads the recorded path back through
 * readEntry and deletes that file. All literal text comes from the STRINGS table, filled once when
 * the companion object loads.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class Launcher(private val directory: String, channelSettings: ChannelSettings) :
    SettingsPage(channelSettings) {

    override fun getTitle() = STRINGS[3]

    /**
     * Creates the target directory only when it is missing, and only one level deep; anything
     * thrown is logged, so construction carries on.
     */
    init {
        val dir = File(directory)

        if (!dir.exists()) {
            try {
                dir.mkdir()
            } catch (e: Throwable) {
                Logger.c(e)
            }
        }
    }

    override fun buildPath(item: InstalledItem, baseName: String): String {
        // Name is the license title (or baseName when there is none), then a channel suffix, then
        // a fixed ending. The suffix is empty for one label, the label minus its first two
        // characters when it starts with a given prefix, and otherwise the whole label.
        return File(directory, "${item.details.licenseInfo?.title ?: baseName}${if (item.channelLabel == STRINGS[26]) "" else if (item.channelLabel.startsWith(STRINGS[6])) item.channelLabel.drop(2) else item.channelLabel}${STRINGS[18]}").absolutePath
    }

    private fun installDesktopFile(desktopFilePath: String, startUpWMClass: String) {
        TaskQueues.DEFAULT.submit(task = FileExistenceLogger(desktopFilePath, startUpWMClass))
    }

    private fun writeDesktopFile(item: InstalledItem) {
        val details = item.details
        // Items without launcher script text are skipped, so no entry or marker is written for
        // them.
        val launcherScript = details.license.text.ifEmpty { return }

        // The path is recorded first so that onCancel can later locate this exact file.
        val path = writeEntry(item)

        val exe = File(item.key, STRINGS[20])
        if (exe.exists()) { exe.delete() }

        val icon = File(item.channel.installDir, STRINGS[11])

        // The icon is rewritten only when the store returns bytes; null leaves the existing file
        // alone.
        store.decodeIconIfChanged(details, icon)?.let {
            icon.writeBytes(it)
        }
        
        val execFile = resolveExecutable(File(item.key), launcherScript)

        var fname = getItemName(item)

        // When settings give no label, the name falls back to the item name plus version; the
        // version is omitted for one particular channel label.
        if(fname.isEmpty()) {
            fname = details.name
            if (item.channelLabel != STRINGS[15]) fname += " ${details.version.text}"
        }

        val wmClass = details.licenseInfo?.title ?: STRINGS[27]

        installDesktopFile(path, wmClass)

        val data = mutableMapOf(
            STRINGS[8] to fname,
            STRINGS[17] to icon.absolutePath,
            STRINGS[19] to wmClass,
            STRINGS[23] to details.identifier,
            STRINGS[0] to "\"${execFile.absolutePath}${STRINGS[24]}",
            STRINGS[16] to STRINGS[21],
            STRINGS[25] to STRINGS[22],
            STRINGS[4] to STRINGS[9],
            STRINGS[2] to STRINGS[14],
        )

        // License JSON entries are added last, so they replace any default value stored under the
        // same key.
        details.license.json?.let {
            data.putAll(it.asSequence().map { (key, value) -> key to value.toString() })
        }

        store.writeDesktopFile(path, data)
    }

    override suspend fun onStart(item: InstalledItem) {
        writeDesktopFile(item)
    }

    override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem) {
        writeDesktopFile(item)
    }

    /**
     * Removal leaves the entry file in place.
     */
    override suspend fun onRemove(item: InstalledItem) {

    }

    override suspend fun onCancel(item: InstalledItem) {
        if (item.details.license.text.isEmpty()) return

        val path = readEntry(item)
        val file = File(path)

        if (file.exists()) {
            if (!file.delete()) {
                // The desktop entry refresh follows only a successful delete.
                ErrorReporter.throwWithCause("${STRINGS[1]}$path.")
            }
            store.refreshDesktopEntry()
        }
    }

    override suspend fun onError(item: InstalledItem) {
        writeDesktopFile(item)
    }

    companion object {
        // String constants are kept masked and unmasked when the class is loaded
        private val STRINGS: Array<String> = unmaskTable("", 121, "", 36, 28)

        private val store by lazy { DesktopEntryWriter() }

        /**
         * Each half is read as chunks: the first chunk has four chars, and every later chunk's
         * length is the code of the char right after the previous chunk. Each chunk is unmasked
         * with that half's key into the next table slot.
         */
        private fun unmaskTable(first: String, firstKey: Int, second: String, secondKey: Int, size: Int): Array<String> {
            val table = Array(size) { "" }
            var index = 0
            for ((data, key) in listOf(first to firstKey, second to secondKey)) {
                var pos = 0
                var length = 4
                while (true) {
                    table[index++] = unmask(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        /**
         * Each char is XORed with the key XORed with a salt that cycles every seven positions. A
         * one-char chunk gets an extra XOR with a constant first, and results are interned.
         */
        private fun unmask(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 95
                    1 -> 78
                    2 -> 37
                    3 -> 108
                    4 -> 93
                    5 -> 81
                    else -> 88
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
