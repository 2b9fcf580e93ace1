package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.LinkedHashMap
import java.util.Locale

class ItemMerger {
    /**
     * Combines descriptors with the same title into one descriptor per title.
     * Titles are compared ignoring case where [PlatformInfo] asks for it. The result
     * keeps the order in which the titles first appear in the input list.
     * @param items list of descriptors to merge
     * @return list with one descriptor per title
     */
    fun mergeDuplicates(items: List<Descriptor>): MutableList<Descriptor> {
        val groupedByTitle = mutableMapOf<String, MutableList<Descriptor>>()
        items.forEach { item ->
            val key = if (PlatformInfo.isCaseInsensitive()) item.getTitle().lowercase(Locale.getDefault()) else item.getTitle()
            groupedByTitle.compute(
                key
            ) { _, existing: MutableList<Descriptor>? ->
                val nonNullExisting = existing ?: mutableListOf()
                nonNullExisting.add(item)
                nonNullExisting
            }
        }
        val uniqueItems: MutableList<Descriptor> = ArrayList()
        for (groupedByTitleEntry in groupedByTitle.values) {
            if (groupedByTitleEntry.size > 1) {
                // there are duplicates here: sort them, then merge the others
                // into a copy of the first one.
                groupedByTitleEntry.sortWith(ItemComparator.instance)
                val newItem = groupedByTitleEntry[0].copyLists()
                var i = 1
                val k = groupedByTitleEntry.size
                while (i < k) {
                    newItem.addItemsFrom(groupedByTitleEntry[i])
                    i++
                }
                // the first enabled channel gives the merged item its state.
                for (channel in newItem.getItems()) {
                    if (channel.isEnabled()) {
                        val config = jsonObjectOf(
                            strings[11] to channel.getDisplayName(),
                            strings[10] to channel.getDescription()
                        )
                        newItem.setState(config)
                        break
                    }
                }
                newItem.sortItems()
                uniqueItems.add(newItem)
            } else {
                // there is only one item in this list, just take a copy of it.
                val onlyOne = groupedByTitleEntry[0].copyLists()
                uniqueItems.add(onlyOne)
            }
        }
        return uniqueItems
    }
    /**
     * Sets each item as enabled when its title is in the given set, and as disabled otherwise.
     * @param toMark items to mark
     * @param items titles of the items to enable
     * @return the same list
     */
    fun markSelected(toMark: List<Descriptor>, items: Set<String>): List<Descriptor> {
        for (item in toMark) {
            val enabled = items.contains(item.getTitle())
            item.setEnabled(enabled)
        }
        return toMark
    }
    /**
     * Keeps only the descriptors whose last modified value is after
     * the value recorded for their title.
     * @param items the latest updates to filter
     * @param lastKnownItems the last known modification times by title
     * @return list of filtered items
     */
    fun filterUpdated(items: List<Descriptor>, lastKnownItems: Map<String, Instant>): List<Descriptor> {
        val filtered = ArrayList<Descriptor>()
        for (item in items) {
            val lastModified = lastKnownItems.getOrDefault(item.getTitle(), Instant.MIN)
            if (lastModified.compareTo(item.getLastModified()) < 0) {
                filtered.add(item)
            }
        }
        return filtered
    }
    /**
     * Adds a channel for every local entry found for the name of an item's first channel.
     * Works on a copy of the list; the items in it are changed in place.
     * @param localEntries locally installed apps to look in
     * @param updatedItemsWithLocalEntries items to add the local entries to
     * @return the copied list with the local entries added
     */
    fun attachLocalEntries(localEntries: List<InstalledApp>, updatedItemsWithLocalEntries: List<Descriptor>): List<Descriptor> {
        val updatedItems = updatedItemsWithLocalEntries.map { it }
        // let's avoid duplicating effort
        val foundVersionsInLocalEntries: MutableMap<String, List<InstalledApp>> = LinkedHashMap()
        for (item in updatedItems) {
            if (item.getItems().isEmpty()) {
                continue
            }
            val itemName: String = item.getItems()[0].getDisplayName()
            if (!foundVersionsInLocalEntries.containsKey(itemName)) {
                val foundLocalVersions: List<InstalledApp> = InstalledAppLookup.findVersionByName(localEntries, itemName)
                foundVersionsInLocalEntries[itemName] = foundLocalVersions
            }
            val foundLocalVersions = foundVersionsInLocalEntries[itemName] ?: continue
            for (installedApp in foundLocalVersions) {
                item.addItem(ChannelInfo2(installedApp.getSettings()))
            }
        }
        return updatedItems
    }
    /**
     * Resolves a file from each item's title and adds the version registered
     * for it, unless that is the default version.
     * @param items items to change
     */
    fun applyChanges(items: List<Descriptor>) {
        for (item in items) {
            applyHandler(item)
        }
    }
    private fun resolveHandler(item: Descriptor): AppVersion {
        val location: File = resolve(File(item.getTitle()), strings[6])
        val exeFilePath: File = resolve(location, strings[12])
        return ItemsManager.getHandlers().computeIfAbsent(
            exeFilePath.absolutePath,
            FileVersionLookup(exeFilePath)
        )
    }
    private fun applyHandler(item: Descriptor) {
        val handler = resolveHandler(item)
        if (handler != AppVersion.getDefault()) {
            item.addLink(handler)
        }
    }

    companion object {
        // the strings are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 52
            var key = 10
            var position = -1
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 6
                key = 39
                position = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 42
                    2 -> 43
                    3 -> 86
                    4 -> 35
                    5 -> 102
                    else -> 16
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
