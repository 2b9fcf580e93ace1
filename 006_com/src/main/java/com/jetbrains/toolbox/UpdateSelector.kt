/*
 * Chooses the newest available update from the repository's feed items and packages it with its
 * capabilities and a build manifest. resolve reads all items and the update settings. It then lets
 * selectLatest pick at most one item that passes the type filter, stays within the configured
 * target build id and is strictly newer than currentVersion, and asks the capability registry
 * about that item. The manifest is built separately from all type-matching items, whatever item
 * was chosen.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.ShortcutSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version
import org.tinylog.kotlin.Logger

class UpdateSelector(
    private val context: ItemRepository,
    private val provider: ToolboxProvider,
    private val feedReader: CapabilityRegistry,
    private val currentVersion: String,
) {

    fun resolve(): ItemResult2 {
        val allItems = context.getItems()
        val update = provider.getSettings().logging
        val selected = selectLatest(currentVersion, allItems, update)
        // isUpdateAvailable comes straight from the settings flag, even when no item was selected.
        return ItemResult2(
            isUpdateAvailable = update.isEnabled,
            latestVersion = selected,
            updateInfo = UpdateInfo(
                selected != null,
                selected?.version,
                selected?.details,
                false,
                selected?.let { feedReader.getCapabilities(it) } ?: emptyList(),
                extractUpdateManifest(provider.getSettings(), allItems),
            ),
        )
    }

    private fun selectLatest(
        currentVersion: String,
        items: List<FeedItem2>,
        update: ShortcutSettings,
    ): FeedItem2? {
        // An item qualifies only if its build id is at most the target's id, so builds above the
        // configured target are never offered.
        val candidates = items
            .filter { ToolboxUpdater.typeFilter.matches(it.type) }
            .filter { it.build.id <= update.current.target.id }

        if (candidates.isEmpty()) {
            Logger.info(strings[6])
            return null
        }

        // The last element is the greatest by FeedItem2.comparator, and the version check below
        // decides whether it is newer. For example, current 2.1 with latest 2.1 returns null,
        // while latest 2.2 is returned.
        val sorted = candidates.sortedWith(FeedItem2.comparator)
        val latest = sorted.last()

        if (Version(latest.version) <= Version(currentVersion)) {
            Logger.info(strings[2] + latest.version + strings[1])
            return null
        }

        Logger.info(strings[0] + latest.version)
        return latest
    }

    private fun extractUpdateManifest(
        settings: ToolboxSettings,
        items: List<FeedItem2>,
    ): CandidateList {
        val currentUpdate = settings.logging.current.target
        val filteredSortedItems = items.filter { ToolboxUpdater.typeFilter.matches(it.type) }
        // Items are keyed by item key, and when two items share a key, associate keeps the later
        // one.
        val toolBoxManifest = filteredSortedItems.associate { it.key to it.build }

        // The configured target is added only if it has a nonzero id, a nonempty label and no item
        // already uses that id as its key. For example, keys 3 and 7 with target id 5 yield builds
        // ordered 3, 5, 7 after toSortedMap.
        val hasMissedItems = currentUpdate.id != 0 &&
                currentUpdate.label.isNotEmpty() && !toolBoxManifest.containsKey(currentUpdate.id)
        val updated = if (hasMissedItems) {
            toolBoxManifest + (currentUpdate.id to currentUpdate)
        } else {
            toolBoxManifest
        }
        return CandidateList(updated.toSortedMap().values.toList())
    }

    companion object {
        private val strings: Array<String> = buildStringTable()

        // Decodes the encoded string table, read in two segments with their own keys.
        private fun buildStringTable(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 25
            var offset = -1
            var key = 127
            var lastSegment = false
            while (true) {
                offset++
                table[count++] = decode(key, encoded.substring(offset, offset + chunkLength))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                } else if (!lastSegment) {
                    encoded = ""
                    length = encoded.length
                    chunkLength = 7
                    offset = -1
                    key = 91
                    lastSegment = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * XORs each char with key XOR a mask chosen by index mod 7, after an extra XOR with 0x3d
         * for one-char chunks. For index 3 with key 127, the XOR value is 127 xor 108 = 19.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 44
                    1 -> 53
                    2 -> 85
                    3 -> 108
                    4 -> 17
                    5 -> 54
                    else -> 61
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
