/*
 * Finds locally installed tools through the Windows registry and turns them into ProjectInfo
 * items, and also tracks a filtered list of local entries. When that list changes, onChange posts
 * LOCAL_ENTRIES_CHANGED, and refresh posts FORCED_UPDATE. Both events run as a ListRefreshTask
 * launched through CoroutineLauncher. scanLocalEntries walks the registry subkeys, matches each
 * one to a downloaded item, reads its path values, checks them and dates each file by its newest
 * related file.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class LocalEntryProvider(private val locator : ItemManager2) : ProjectSource() {
    private val lock = ReentrantLock()
    private val entries = AtomicReference<List<ProductDescriptor>>(listOf())

    override fun onChange(collection : EntryCollection) {
        // Only descriptors under one fixed key count, and their current value is what gets stored.
        // An unchanged list posts nothing.
        val items = collection.localEntries.filter { it.key == strings[19] }.map { it.current }

        if (items != entries.get()) {
            entries.set(items)
            postEvent(EventType.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun refresh() {
        postEvent(EventType.FORCED_UPDATE)
    }

    private fun postEvent(event : EventType) {
        CoroutineLauncher.launch(ListRefreshTask(this, event))
    }
    private fun scanLocalEntries(): List<ProjectInfo> {
        val eap: MutableList<ProjectInfo> = ArrayList()
        // The registry lookups below apply only on Windows; on other systems the result is empty.
        if (!com.jetbrains.toolbox.OsInfo.isWindows())
            return eap
        val installedTools = locator.getDownloadedItems()
        val minimumVersion = VersionNumber(strings[16])
        val subkey = strings[1]
        val hkey = RegistryHive.RegistryHive_HKCU

        for (kmi in com.jetbrains.toolbox.RegistryUtils.listRegistrySubkeys(hkey, subkey)) {
            val versionDatumLength = com.jetbrains.toolbox.FileUtils.findUniqueByName(installedTools, strings[7] + kmi)
            // When no downloaded item is found for the subkey name, the subkey is logged and
            // skipped.
            if (versionDatumLength == null) {
                W7.i.b(strings[25] + kmi + strings[21])
                continue
            }

            // True when the subkey's version is at least the minimum, because the minimum's
            // compareTo against it is then zero or negative. This choice decides which value key
            // is read.
            val useRosetta = minimumVersion.compareTo(VersionNumber(kmi)) <= 0
            val key = if (useRosetta) subkey + '\\' + kmi + strings[22] else subkey + '\\' + kmi + strings[5]

            for (name in com.jetbrains.toolbox.RegistryUtils.listRegistryValueNames(hkey, key)) {
                var path = com.jetbrains.toolbox.RegistryUtils.readRegistryString(hkey, key, name)
                // When useRosetta is set, the search string is empty, so indexOf returns 0 and the
                // path stays whole. Otherwise, any text before the first match is dropped; no
                // match (-1) or a match at 0 leaves the path unchanged.
                val pos = path.indexOf(if (useRosetta) "" else strings[2], 0, false)
                if (pos > 0)
                    path = path.drop(pos)

                // A value whose path lacks the required prefix, compared ignoring case, is logged
                // and skipped.
                if (!path.startsWith(strings[27], true)) {
                    W7.i.b(strings[6] + name + strings[0] + key + strings[13])
                    continue
                }

                val norm = com.jetbrains.toolbox.FileUtils.normalizeSeparators(path)
                if (path != norm) {
                    W7.i.b(strings[9] + path + strings[31] + norm)
                    path = norm
                }

                val file = File(path)
                // Relative paths and missing files are logged with the value name and key and then
                // skipped, so only existing absolute files become items.
                if (!file.isAbsolute) {
                    W7.i.b(strings[17] + path + strings[29] + name + strings[8] + key + strings[30])
                    continue
                }
                if (!file.exists()) {
                    W7.i.b(strings[14] + path + strings[11] + name + strings[8] + key + strings[3])
                    continue
                }
                val lastModified = file.lastModified()
                val additionalFiles = arrayOf(strings[15], strings[20], strings[18])
                // File.lastModified gives 0 for a file that does not exist, so missing related
                // files never raise the date. For example, a file at 1000 ms with one related file
                // at 1500 ms and two missing ones yields 1500.
                var buildDate = lastModified
                for (f in additionalFiles) {
                    // the newest modification time of the file and its related files counts
                    val d = File(file.canonicalPath + File.separator + file.nameWithoutExtension + f).lastModified()
                    if (d > buildDate)
                        buildDate = d
                }
                W7.i.a("${strings[23]}${file.absolutePath}${strings[28]}${JsonDsl.formatInstant(Instant.ofEpochMilli(buildDate))}")

                // The absolute path fills both the second and the third field, and the fourth is
                // empty.
                val item = ProjectInfo(
                    file.nameWithoutExtension,
                    file.absolutePath,
                    file.absolutePath,
                    "",
                    Instant.ofEpochMilli(buildDate))

                // The matched downloaded item is linked first, then every stored local entry, so
                // each scanned item carries the same local entries.
                item.addItem(ReleaseEntry(versionDatumLength, ""))
                for (v in entries.get()) {
                   item.addItem(ReleaseEntry(v, ""))
                }
                eap.add(item)
            }
        }
        return eap
    }

    companion object {
        @JvmStatic
        fun getLock(p : LocalEntryProvider) = p.lock

        @JvmStatic
        fun scan(p : LocalEntryProvider) = p.scanLocalEntries()

        private val strings: Array<String>
        private fun decodeString(key: Int, chars: CharArray): String {
            for (cIdx in chars.indices) {
                chars[cIdx] = chars[cIdx].code.xor(
                    key xor when (cIdx % 7) {
                        0 -> 108
                        1 -> 122
                        2 -> 17
                        3 -> 1
                        4 -> 15
                        5 -> 42
                        else -> 95
                    }).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val s = value.toCharArray()
            if (s.size < 2)
                s[0] = s[0].code.xor(95).toChar()
            return s
        }

        init {
            val decoded = arrayOfNulls<String>(33)
            var count = 0

            var blob = ""
            var len = "".length
            var rl = 5
            var i = -1
            var key = 41
            var lastBlob = false
            loop@ while (true) {
                i++
                decoded[count++] = decodeString(key, toXorChars(blob.substring(i, i + rl)))
                i += rl
                if (i < len) {
                    rl = blob[i].code
                    continue@loop
                }
                if (lastBlob)
                    break@loop

                // the second table is decoded with another key
                blob = ""
                len = "".length
                rl = 4
                i = -1
                key = 98
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
