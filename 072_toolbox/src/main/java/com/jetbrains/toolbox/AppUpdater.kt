/*
 * Builds a metadata object for a channel from its installation record and its backup settings
 * archive, and reconciles a stored state with that archive on install. buildMetadata fills the
 * object from buildObject with a version, the archive path and a resolved project root, and
 * returns null when there is nothing to describe. install calls buildMetadata first and loads the
 * stored entry from the DataStore. It then either re-applies and cleans up, or stores the entry
 * and rewrites the backup archive wherever its path or project root differs from data. Both
 * rewrites go through PathUtils.useArchive and are followed by a settings refresh.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9

class AppUpdater(private val installer: DataStore) : FeedSource2 {
    override val name: String
        get() = strings[17]

    override fun buildMetadata(metadata: ChannelInfo2): fR? {
        // A missing installation or an empty description yields null, which install takes as
        // nothing to do.
        val installation = metadata.data.vsInstallation ?: return null
        if (installation.description.isEmpty()) {
            return null
        }

        val result = buildObject()
        result.a(strings[22], readVersion(installation))
        // Any failure while loading the backup archive goes with its message to throwWrapped, so
        // callers get one wrapped error instead of the raw one.
        val targetFile = try {
            openArchive(metadata)
        } catch (e: Throwable) {
            throwWrapped("${strings[5]}${strings[6]}${e.message}", e)
        }
        result.a(strings[27], targetFile.path)
        // When resolveCanonical gives null, the entry stored below is an empty string rather than
        // being absent.
        val projectRoot = PathUtils.resolveCanonical(targetFile.getProperty(strings[13]), targetFile.getProperty(strings[9]))
        result.a(strings[11], projectRoot ?: "")
        return result
    }

    override fun install(data: fR, metadata: ChannelInfo2) {
        W9.i.b("${strings[12]}$data")

        val imageData = try {
            buildMetadata(metadata)
        } catch (e: Throwable) {
            throwWrapped("${strings[21]}${strings[19]}${e.message}", e)
        } ?: return

        val hostData = try {
            installer.loadByKey(metadata)
        } catch (e: Throwable) {
            throwWrapped("${strings[3]}${strings[6]}${e.message}", e)
        } ?: buildObject()

        // Any stored value under this key, true or false, takes this branch, because only non-null
        // is checked. A failing apply is logged and swallowed so that cleanup still runs, and
        // nothing after the branch executes.
        if (DataStore.reader.getOptionalBoolean(data, strings[15]) != null) {
            try {
                installer.loadAndApply(metadata.location, DefaultApplyAction)
            } catch (e: Throwable) {
                W9.i.d(e, "${strings[28]}${e.message}")
            }
            AppInstaller.cleaner.clean(metadata)
            return
        }

        try {
            installer.storeByKey(metadata, hostData)
        } catch (e: Throwable) {
            throwWrapped("${strings[4]}${strings[6]}${e.message}", e)
        }

        // The backup file has to exist already, because the archive read and both rewrites below
        // work on it.
        val backupFile = PathUtils.getBackupFile(metadata)
        if (!backupFile.exists()) {
            throwWrapped("${strings[1]}$backupFile")
        }

        val backupPath = openArchive(metadata).path
        // A missing string leads to throwWrapped. A string that matches the archive path leaves
        // the file alone, and the let block then yields Unit, which is non-null, so no throw
        // follows.
        DataStore.reader.getString(data, strings[25])?.let {
            if (backupPath != it) {
                W9.i.b("${strings[7]}$backupPath${strings[24]}${it}")
                PathUtils.useArchive(backupFile, ArchivePathUpdate(it))
                AppInstaller.cleaner.updateSettings(metadata)
            }
        } ?: throwWrapped("${strings[14]}")

        // If the root from buildMetadata differs from the one in data, including when one of them
        // is null, the archive gets a project-root update and its settings are refreshed.
        val imageRoot = DataStore.reader.getString(imageData, strings[8])
        val projectRoot = DataStore.reader.getString(data, strings[11])

        if (imageRoot != projectRoot) {
            W9.i.b("${strings[18]}$imageRoot${strings[2]}${projectRoot}")
            PathUtils.useArchive(backupFile, ProjectRootUpdate(projectRoot))
            AppInstaller.cleaner.updateSettings(metadata)
        }
    }

    private fun openArchive(metadata: ChannelInfo2): SettingsFile {
        val file = PathUtils.getBackupFile(metadata)
        return SettingsFile.factory.load(file)
    }

    /**
     * Returns the path of the settings file found at displayName, or logs and falls back to
     * strings[23] when that path is null.
     */
    private fun readVersion(installation: VsInstallationRegistry): String {
        val path = installation.displayName
        val buildSettings = SettingsFile.factory.load(path)
        buildSettings.path?.let { return it }

        W9.i.d("${strings[26]}$path")
        return strings[23]
    }

    companion object {
        // Encoded string table, decoded once when the class is initialised.
        private val strings: Array<String> = run {
            // The table has 29 slots, filled in two passes; the second pass writes from the count
            // that the first pass returns.
            val decoded = arrayOfNulls<String>(29)
            val count = decodeSegment("", 22, 104, decoded, 0)
            decodeSegment("", 3, 109, decoded, count)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * Reads data as length-prefixed chunks: the first chunk uses firstLength, and each later
         * length is the code of the char just before that chunk, which offset++ then skips. For
         * example, with firstLength 3 it reads chars 0 to 2, takes the next length from char 3 and
         * reads from 4. Returns the next free index.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                target[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) {
                    return count
                }
                chunkLength = data[offset].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A chunk shorter than two chars has its only char XORed with 0x52 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with key xor a mask picked by index mod 7. For index 9 that
                // is 9 % 7 = 2, mask 16, and with key 104 the char is XORed with 104 xor 16 = 120.
                val mask = when (index % 7) {
                    0 -> 17
                    1 -> 89
                    2 -> 16
                    3 -> 99
                    4 -> 39
                    5 -> 73
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
