/*
 * Transforms lists of ProjectInfo for a pipeline. Duplicate names are merged, selection flags are
 * set, unchanged items are dropped, dependency entries are attached, and cached versions are
 * linked. markSelected, assignDependencies and handleItems change the items they are given.
 * mergeDuplicates, filterUpdated and assignDependencies return new lists. Cached versions come
 * from ApplicationState.registry, which loads each project file through FileStateLoader only when
 * its absolute path is not yet present.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Locale

object ItemListProcessor {

    fun mergeDuplicates(list: List<ProjectInfo>) : List<ProjectInfo> {
        val map: MutableMap<String, MutableList<ProjectInfo>> = mutableMapOf()
        for(item in list) {
            // On Windows, names that differ only in case land in one group.
            val key: String = if (HostSystem.instance.isWindows) item.name.lowercase(Locale.getDefault()) else item.name
            map.compute(key, ItemAppender(item))
        }

        val items: MutableList<ProjectInfo> = mutableListOf()
        // mutableMapOf keeps insertion order, so groups come out in the order their first member
        // appeared.
        for(mapItem in map.values) {
            if(mapItem.size > 1) {
                //prioritize last item
                mapItem.sortWith(ItemComparator())
                val releaseEntry = mapItem.last().copy()
                // Index 0 is not merged; the entry at the last index, already copied, is merged
                // into its own copy.
                for(i in 1 until mapItem.size) {
                    releaseEntry.mergeFrom(mapItem[i])
                }

                // Only the first default entry sets the settings; if none is default, the settings
                // from the merge stay as they are.
                for(entry in releaseEntry.items) {
                    if(entry.isDefault) {
                        releaseEntry.settings = ItemUtils.objectOf(
                            Pair(stringTable[8], entry.displayName),
                            Pair(stringTable[12], entry.identifier)
                        )
                        break
                    }
                }

                releaseEntry.clearItems()
                items.add(releaseEntry)
            } else {
                items.add(mapItem.last().copy())
            }
        }
        return items
    }

    fun markSelected(list: List<ProjectInfo>, set: Set<String>) : List<ProjectInfo> {
        for(item in list) {
            // Matching is exact and case-sensitive, unlike the grouping in mergeDuplicates.
            item.isEnabled = item.name in set
        }
        return list
    }

    fun filterUpdated(list: List<ProjectInfo>, map: Map<String, Instant>) : List<ProjectInfo> {
        val filtered: MutableList<ProjectInfo> = mutableListOf()
        for(item in list) {
            // A name missing from the map counts as never seen, so the item stays unless its
            // updatedAt is also Instant.MIN.
            val instant: Instant = map[item.name] ?: Instant.MIN
            if(instant < item.updatedAt) {
                filtered.add(item)
            }
        }
        return filtered
    }

    fun assignDependencies(descriptors: List<ProductDescriptor>, items: List<ProjectInfo>) : List<ProjectInfo> {
        //Do not modify caller list
        val copy: MutableList<ProjectInfo> = items.toMutableList()
        val map: MutableMap<String, MutableList<ProductDescriptor>?> = mutableMapOf()
        for(item in copy) {
            if(item.items.isEmpty()) continue
            val uuid: String = item.items[0].displayName
            // containsKey also stores failed (null) lookups, so each name is searched once per
            // call.
            if(!map.containsKey(uuid)) {
                val descriptorItems: MutableList<ProductDescriptor>? = ServiceHub.findItemByName(descriptors, uuid)
                map[uuid] = descriptorItems
            }
            val resolved: MutableList<ProductDescriptor>? = map[uuid]
            if(resolved != null) {
                for(descriptor in resolved) {
                    item.addItem(ReleaseEntry(descriptor.handle))
                }
            }
        }
        return copy
    }

    fun handleItems(list: List<ProjectInfo>) {
        for(item in list) {
            applyCacheState(item)
        }
    }

    private fun lookupCacheState(item: ProjectInfo) : ProductVersion {
        val root = File(item.name)
        val cache = FileCopier.resolveFile(root, stringTable[1])
        val projectFile = FileCopier.resolveFile(cache, stringTable[6])
        // Every item with the same resolved path shares one load, including a default result when
        // the file is missing.
        return ApplicationState.registry.computeIfAbsent(projectFile.absolutePath, FileStateLoader(projectFile))
    }

    private fun applyCacheState(item: ProjectInfo) {
        val version: ProductVersion = lookupCacheState(item)
        // Items with no readable version get no link.
        if(version != ProductVersion.default) {
            item.addLink(version)
        }
    }

    // Each segment starts with a chunk of the given length; every later chunk is preceded by a char holding its length
    private fun unpackStrings(vararg segments: Triple<String, Int, Int>): Array<String> {
        val strings = ArrayList<String>()
        for ((data, firstLength, key) in segments) {
            var length = firstLength
            var index = 0
            while (true) {
                strings.add(decode(key, data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
                index++
            }
        }
        return strings.toTypedArray()
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x68).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 83
                1 -> 124
                2 -> 110
                3 -> 119
                4 -> 113
                5 -> 52
                else -> 104
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private val stringTable: Array<String> = unpackStrings(
        Triple("", 8, 53),
        Triple("", 10, 63)
    )
}
