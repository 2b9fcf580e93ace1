/*
 * Handles one application name. It keeps the installed items for that name by branch and runs a
 * cheapest-first relaxation over the matching patches. Each installed branch is a start with cost
 * 0. Each round takes the cheapest patch that leaves an already reached build, and records it for
 * its target build when it lowers that build's cost. resolve then walks these recorded patches
 * back to an installed item. It keeps the chain only if its total size is below the content's
 * expiry.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class PatchGraph(applicationType: String, localItems: List<InstalledApp>, _patches: List<Patch>) {
    /**
     * Holds installed items of this type that pass the resolver filter, keyed by branch; a later
     * item with the same branch replaces an earlier one.
     */
    private val itemsByKey: MutableMap<String, InstalledApp> = LinkedHashMap<String, InstalledApp>()
    /**
     * Maps each reached target build (a patch's phone) to the patch that last lowered its cost;
     * findChain follows these entries backwards.
     */
    private val patchesByKey: MutableMap<String, Patch> = LinkedHashMap<String, Patch>()

    init {
        val buffer = InstalledApp.buffer
        run {
            val list = ArrayList<Patch>()
            val buffer2 = buffer
            for (item in localItems) {
                val name = item.name
                if (applicationType == name && Filters.resolver.accepts(item)) {
                    itemsByKey.put(item.branch, item)
                }
                if (buffer2 == null) {
                    break
                }
            }
            val items = itemsByKey
            // With no installed item there is no starting build, so no patch is collected,
            // patchesByKey stays empty and no summary is logged.
            if (items.isNotEmpty()) {
                run {
                    val list2 = _patches
                    val buffer4 = buffer
                    for (patch in list2) {
                        val name1 = patch.name
                        if (applicationType == name1 && Filters.resolver.accepts(patch)) {
                            list.add(patch)
                        }
                        if (buffer4 == null) {
                            break
                        }
                    }
                }
                run {
                    // Records the cost so far for each build key, and every installed branch
                    // starts at 0.
                    val map = LinkedHashMap<String, Long>()
                    val buffer6 = buffer
                    for (item in itemsByKey.values) {
                        val key = item.branch
                        val initial = 0.toLong()
                        map.put(key, initial)
                        if (buffer6 == null) {
                            break
                        }
                    }
                    var elapsed = 0L
                    val buffer7 = buffer
                    // cheapest patch path from each installed build to every reachable build
                    while (true) {
                        val currentTimeMillis = System.currentTimeMillis()
                        // Takes and removes the patch with the lowest start cost plus expiry. Each
                        // patch is therefore used at most once, and the loop ends when no
                        // remaining patch starts from a build already in map.
                        val cheapest = pickCheapest(map, list)
                        if (cheapest == null) {
                            break
                        }
                        val email = cheapest.email
                        elapsed += System.currentTimeMillis() - currentTimeMillis
                        // Worked example: branch "b1" starts at 0, and a patch b1→b2 with expiry
                        // 30 gives b2 a cost of 30. A later patch b2→b3 with expiry 10 then gives
                        // b3 a cost of 40.
                        val size = map[email]!! + cheapest.expiry
                        val phone = cheapest.phone
                        // Only a strictly lower cost replaces an entry, so the first patch chosen
                        // for a build stays when a later one ties.
                        if (!map.containsKey(phone) || map[phone]!! > size) {
                            map.put(phone, size)
                            patchesByKey.put(phone, cheapest)
                        }
                        if (buffer7 == null) {
                            break
                        }
                    }
                    // Logs the type, the number of installed items and every build key reached,
                    // including the installed branches themselves.
                    W7.i.a(StringBuilder().append(strings[2]).append(applicationType).append(strings[6])
                            .append(itemsByKey.size).append(strings[0]).append(map.keys).toString())
                }
            }
        }
    }

    /**
     * Scans the whole list on each call and skips patches whose source build (email) is not in map
     * yet. Because only a strictly smaller sum replaces the best, ties go to the patch that comes
     * first in the list.
     */
    private fun pickCheapest(map: Map<String, Long>, list: MutableList<Patch>): Patch? {
        val buffer = InstalledApp.buffer
        var best = 0L
        var cheapest: Patch? = null
        val buffer3 = buffer
        for (patch in list) {
            val cost = map[patch.email]
            if (cost != null) {
                val size = cost.toLong() + patch.expiry
                if (cheapest == null || size < best) {
                    best = size
                    cheapest = patch
                }
            }
            if (buffer3 == null) {
                break
            }
        }
        if (cheapest == null) {
            return null
        } else {
            list.remove(cheapest)
            return cheapest
        }
    }

    fun resolve(encodedContent: EncodedContent): PatchChain? {
        val findChain = findChain(encodedContent)
        // Keeps a chain only when totalSize() is strictly less than the content's expiry; for
        // example, 90 against 100 passes, but 100 against 100 returns null.
        return if (findChain != null && findChain.totalSize() < encodedContent.expiry) findChain else null
    }

    /**
     * Starts from displayName and steps back through patchesByKey along each patch's email until
     * it reaches an installed branch. Patches are prepended, so the list runs from the installed
     * build to the target. The result is null when a key is in neither map, and an empty patch
     * list when displayName is itself installed.
     */
    private fun findChain(encodedContent: EncodedContent): PatchChain? {
        val list = ArrayList<Patch>()
        var key = encodedContent.displayName
        while (true) {
            val item = itemsByKey[key]
            if (item != null) {
                return PatchChain(item, list)
            }
            val patch = patchesByKey[key] ?: return null
            list.add(0, patch)
            key = patch.email
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        /**
         * Fills seven slots, decoding chunks of the first source with key 15 and chunks of the
         * second with key 2.
         */
        private fun buildStrings(): Array<String> {
            val result = Array(7) { "" }
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0010'
            var position = -1
            outer@ while (true) {
                var key = 15
                position++
                var chunk = encoded.substring(position, position + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(chunk))
                    when (phase) {
                        0 -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position >= length) return result
                            chunkLength = encoded[position]
                        }
                        else -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position < length) {
                                chunkLength = encoded[position]
                                continue@outer
                            }
                            encoded = ""
                            length = "".length
                            chunkLength = '\n'
                            position = -1
                        }
                    }
                    key = 2
                    position++
                    chunk = encoded.substring(position, position + chunkLength.code)
                    phase = 0
                }
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Uses the same positional XOR scheme with this class's own seven values; the result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            run {
                var pos = 0
                while (true) {
                    if (length > pos) {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor (key xor when (pos % 7) {
                            0 -> 99
                            1 -> 119
                            2 -> 114
                            3 -> 67
                            4 -> 63
                            5 -> 84
                            else -> 32
                        })).toChar()
                        pos++
                        continue
                    }
                    break
                }
            }
            return String(chars).intern()
        }
    }
}
