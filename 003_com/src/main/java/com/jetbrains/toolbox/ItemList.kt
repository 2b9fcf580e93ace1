/*
 * Holds three lists of entries (local descriptors, remote items and project entries) and either
 * serializes them into one JSON-like object grouped into sections or looks up single entries in
 * them. buildDescriptor first fills a header from the downloader's environment through
 * BaseState.putEnvironment. It then splits local entries by detection state and remote items by
 * whether a local entry shares their id, and serializes each group through that entry's own
 * downloadable or buildDescriptor call. The find methods return the first match in list order, or
 * null. Section keys come from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemList(val localEntries: List<ItemDescriptor>, val remoteEntries: List<ToolboxItem>, val projectEntries: List<ProjectEntry>) : BaseState() {

    fun buildDescriptor(downloader: Downloader): fR {
        val header = jsonObjectOf()
        BaseState.putEnvironment(downloader.environment(), header)

        // A set lets each remote item be checked without rescanning localEntries, and duplicate
        // identifiers collapse into one.
        val installedEntryIds = localEntries.map { it.getIdentifier() }.toSet()

        // partition puts entries whose current state is not detected in the first list and
        // detected ones in the second, keeping their order from localEntries.
        val (undetectedEntries, detectedEntries) = localEntries.partition { !it.current.isDetected() }

        // A remote item counts as installed when its item id equals some local identifier: local
        // ids {a, b} and remote [b, c] give nonInstalled [c] and installed [b].
        val (nonInstalledRemoteEntries, installedRemoteEntries) = remoteEntries.partition { !installedEntryIds.contains(it.getItemId()) }

        return jsonObjectOf(
            strings[4] to header,

            strings[1] to jsonArrayOf(undetectedEntries.map { it.downloadable(downloader) }),

            strings[9] to jsonArrayOf(detectedEntries.map { it.downloadable(downloader) }),

            // Remote entries without a local installation come first.
            strings[8] to jsonArrayOf((nonInstalledRemoteEntries + installedRemoteEntries).map { it.downloadable(downloader) }),

            strings[0] to jsonArrayOf(projectEntries.map { it.buildDescriptor(downloader) }))
    }

    /**
     * Counts local entries for which findUpdate returns non-null, so an empty list gives zero.
     */
    fun countLocalEntries() = localEntries.count { it.findUpdate() != null }

    fun getDescriptors() = localEntries.map { it.current }

    fun findLocalEntry(descriptor: fR) = localEntries.firstOrNull { it.matches(descriptor) }

    /**
     * Both the identifier and the key must match exactly, and the first such entry wins.
     */
    fun findLocalEntryByNames(name: String, id: String) = localEntries.firstOrNull { it.getIdentifier() == name && it.getKey() == id }

    fun findRemoteEntry(descriptor: fR) = remoteEntries.firstOrNull { it.matches(descriptor) }

    fun findProjectEntry(descriptor: fR) = projectEntries.firstOrNull { it.matches(descriptor) }

    companion object {
        /**
         * Decoded once, and shared by every instance as the section keys.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's string table, stored as two parts of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(14)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var key = 110
            var position = -1
            var secondPart = false
            // Each pass skips one char, decodes the next chunkLength chars and reads the char
            // after the chunk as the next chunk's length. When the first part runs out, the loop
            // restarts on the second part with its own length and key, and it stops once that part
            // is used up.
            while (true) {
                position++
                table[index++] = decode(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 14
                key = 87
                position = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char chunks get this extra xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every seven positions and is xored with the key, so decoding a
                // result again with the same key restores the input.
                val mask = when (position % 7) {
                    0 -> 14
                    1 -> 42
                    2 -> 82
                    3 -> 112
                    4 -> 32
                    5 -> 14
                    else -> 70
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
