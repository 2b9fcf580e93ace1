/*
 * Tracks toolbox items of one type taken from channel model updates, and on Windows builds Project
 * records from values found under a current-user registry key. onModelUpdated filters the model's
 * apps and swaps the shared atomic list only when the list differs, then dispatches a
 * ListSyncCoroutine with a change reason. forceUpdate dispatches one unconditionally. scanRegistry
 * walks the registry subkeys and matches each to a stale item. It turns every value that passes
 * its checks into a Project carrying the matched item and the current entries. The companion
 * exposes the lock and the scan through static accessors and fills lookupStrings once when the
 * class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemDescriptor
import com.jetbrains.toolbox.model.Version
import java.io.File
import java.time.Instant
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.b.p5
import kotlin.h.wv
import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger

/**
 * context supplies the stale items that registry subkeys are matched against.
 */
class RegistryToolScanner(private val context: ToolboxItemManager) : BaseUpdater() {
    private val lock = ReentrantLock()

    /**
     * Replaced as a whole rather than edited, so a reader always gets one complete list.
     */
    private val entries = AtomicReference<List<ToolboxItem>>(p5.a())

    override fun onModelUpdated(model: ChannelState) {
        val items = ArrayList<ToolboxItem>()
        for (app in model.apps) {
            if (app.typeId == lookupStrings[1]) {
                items.add(app.toItem())
            }
        }

        // List equality is element by element, so the same items in the same order fire nothing,
        // while a reordering does fire an event.
        if (items != entries.get()) {
            entries.set(items)
            fireEvent(ChangeReason.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun forceUpdate() {
        fireEvent(ChangeReason.FORCED_UPDATE)
    }

    private fun fireEvent(reason: ChangeReason) {
        // Each event launches its own coroutine carrying this scanner and the reason.
        Dispatcher.launch(ListSyncCoroutine(this, reason, null))
    }

    private fun scanRegistry(): List<Project> {
        val result = ArrayList<Project>()
        // Off Windows the scan returns an empty list without touching the registry.
        if (!AppEnvironment.isWindows()) {
            return result
        }
        // Fetched once per scan and shared by every subkey.
        val staleItems = context.getStaleItems()
        val minVersion = Version(lookupStrings[22])
        val rootKey = lookupStrings[30]
        val hive = RegistryHive.RegistryHive_HKCU

        for (subKey in Encoder.listRegistrySubKeys(hive, rootKey)) {
            // A subkey with no matching stale item is logged and skipped, so it produces no
            // projects.
            val item = FileCopier.findFeedById(staleItems, lookupStrings[32] + subKey)
            if (item == null) {
                Logger.info(lookupStrings[6] + subKey + lookupStrings[11])
                continue
            }

            // The subkey name is parsed as a Version; a subkey equal to or newer than minVersion
            // gives compareTo <= 0 and selects the new layout.
            val isNewLayout = minVersion.compareTo(Version(subKey)) <= 0
            val valuesKey = if (isNewLayout) {
                rootKey + '\\' + subKey + lookupStrings[21]
            } else {
                rootKey + '\\' + subKey + lookupStrings[4]
            }

            for (valueName in Encoder.listRegistryValueNames(hive, valuesKey)) {
                var value = Encoder.readRegistryValue(hive, valuesKey, valueName)
                val index = StringsKt.a(value, if (isNewLayout) "" else lookupStrings[27], 0, false, 6, null)
                // Only a positive index shortens value; zero or a negative result leaves it whole.
                if (index > 0) {
                    value = StringsKt.d(value, index)
                }
                if (!StringsKt.c(value, lookupStrings[19], true)) {
                    Logger.info(lookupStrings[23] + valueName + lookupStrings[18] + valuesKey + lookupStrings[20])
                    continue
                }

                val path = FileCopier.replaceSeparators(value)
                // The path is logged only when separator replacement actually changed it.
                if (value != path) {
                    Logger.info(lookupStrings[31] + value + lookupStrings[5] + path)
                }

                val file = File(path)
                // Relative paths are rejected because they would resolve against the process's
                // working directory.
                if (!file.isAbsolute()) {
                    Logger.info(lookupStrings[28] + path + lookupStrings[15] + valueName + lookupStrings[10] + valuesKey + lookupStrings[3])
                    continue
                }

                if (!file.exists()) {
                    Logger.info(lookupStrings[7] + path + lookupStrings[29] + valueName + lookupStrings[10] + valuesKey + lookupStrings[2])
                    continue
                }

                // Newest modification time of the file and its companion files
                var lastModified = file.lastModified()
                // A missing companion file reports lastModified 0, which can never beat the main
                // file's time, so the newest existing time wins.
                for (suffix in p5.b(
                    lookupStrings[13],
                    lookupStrings[9],
                    lookupStrings[26]
                )) {
                    val companionModified = File(
                        file.getCanonicalPath()
                                + File.separator +
                                wv.g(file) + suffix
                    ).lastModified()
                    if (companionModified > lastModified) {
                        lastModified = companionModified
                    }
                }

                Logger.a(
                    lookupStrings[8] +
                            file.getAbsolutePath() + lookupStrings[25] + JsonHelpers.formatInstant(Instant.ofEpochMilli(lastModified))
                )
                // The absolute path fills both the second and third constructor arguments.
                val project = Project(
                    wv.g(file),
                    file.getAbsolutePath(),
                    file.getAbsolutePath(),
                    Instant.ofEpochMilli(lastModified)
                )
                project.addDescriptor(ItemDescriptor.fromItem(item, ""))
                // entries is read anew for each project, so a concurrent model update can give
                // later projects in the same scan a different set.
                for (entry in entries.get()) {
                    project.addDescriptor(ItemDescriptor.fromItem(entry, ""))
                }

                result.add(project)
            }
        }
        return result
    }

    companion object {
        private val lookupStrings: Array<String>

        // Decodes the string table in two passes with different keys
        init {
            // One array collects the strings from both passes, so count keeps running across them.
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk length is fixed; each later length is read from the character just
            // after the previous chunk, and the offset++ at the top skips that character.
            var chunkLength = '\u0014'.code
            var offset = -1
            var seed = 10
            var secondPass = false
            while (true) {
                offset++
                decoded[count++] = decodeString(seed, toKeyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                // The loop ends once the second pass runs out of data.
                if (secondPass) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u0013'.code
                offset = -1
                seed = 11
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            lookupStrings = decoded as Array<String>
        }

        @JvmStatic
        fun getLock(`$this`: RegistryToolScanner): ReentrantLock {
            return `$this`.lock
        }

        @JvmStatic
        fun scanRegistryOf(`$this`: RegistryToolScanner): List<Project> {
            return `$this`.scanRegistry()
        }

        @JvmStatic
        private fun toKeyChars(input: String): CharArray {
            val key = input.toCharArray()
            if (key.size < 2) {
                key[0] = (key[0].code xor 0x1e).toChar()
            }
            return key
        }

        @JvmStatic
        private fun decodeString(position: Int, key: CharArray): String {
            var i = 0
            while (i < key.size) {
                val m: Int = when (i % 7) {
                    0 -> 61
                    1 -> 97
                    2 -> 67
                    3 -> 48
                    4 -> 45
                    5 -> 122
                    else -> 30
                }
                key[i] = (key[i].code xor (position xor m)).toChar()
                i++
            }
            return String(key).intern()
        }
    }
}
