/*
 * Holds three lists of entries for a response: local, remote and project. It serialises them into
 * one fR tree made of named sections, and it looks up the first entry in a list that matches a
 * request. buildTree splits local entries by their detected flag and orders remote entries by
 * whether a local entry already has their product code. The lookup methods do a linear scan and
 * return null when nothing matches. Section names come from a companion string table that is
 * decoded once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ResultPayload(
    val localEntries: List<EntryBase>,
    val remoteEntries: List<UpdateResponse>,
    val projectEntries: List<ProjectEntry>,
) : ToolboxResponse() {

    fun buildTree(requestState: TaskRegistry): fR {
        val response = ItemUtils.objectOf()
        // The common fields are filled in from requestState.findCurrent() before the response
        // object is placed into the first section.
        ToolboxResponse.writeCommon(requestState.findCurrent(), response)

        // Together these two filters split localEntries, so every local entry lands in exactly one
        // of the two sections.
        val detected = localEntries.filter { it.getDescriptor().isDetected() }
        val local = localEntries.filter { !it.getDescriptor().isDetected() }
        val localIds = localEntries.map { it.getId() }.toSet()

        // Remote entries whose productCode matches no local id come first, followed by the
        // matching ones, each group in its original order. With local ids {A} and remote [A, B],
        // the combined order is [B, A].
        val newUpdates = remoteEntries.filter { it.productCode !in localIds }
        val updates = remoteEntries.filter { it.productCode in localIds }
        val sections = listOf(
            strings[5] to response,
            strings[7] to ItemUtils.arrayFrom(local.map { it.buildNode(requestState) }),
            strings[9] to ItemUtils.arrayFrom(detected.map { it.buildNode(requestState) }),
            strings[6] to ItemUtils.arrayFrom((newUpdates + updates).map { it.getNode(requestState) }),
            strings[12] to ItemUtils.arrayFrom(projectEntries.map { it.toNode(requestState) })
        )
        // The sections are passed as pairs in the order listed above.
        return ItemUtils.objectOf(*sections.toTypedArray())
    }

    /**
     * Counts only the local entries whose resolve() returns non-null.
     */
    fun countLocalEntries(): Int =
        localEntries.count { it.resolve() != null }

    fun getDescriptors(): List<ProductDescriptor> =
        localEntries.map { it.getDescriptor() }

    /**
     * First match wins. A later entry that matches the same request is never returned.
     */
    fun findLocalEntry(request: fR): EntryBase? =
        localEntries.firstOrNull { it.matches(request) }

    /**
     * Both the id and the product name must match. Matching only one of them is not enough.
     */
    fun findLocalEntryByName(id: String, productName: String): EntryBase? =
        localEntries.firstOrNull { it.getId() == id && it.getProductName() == productName }

    fun findRemoteEntry(request: fR): UpdateResponse? =
        remoteEntries.firstOrNull { it.matchesRequest(request) }

    fun findProjectEntry(request: fR): ProjectEntry? =
        projectEntries.firstOrNull { it.matches(request) }

    companion object {

        // Decodes the string table; each blob is a run of chunks, every chunk followed by the length of the next one.
        private val strings: Array<String> = run {
            // Table of 14 slots, filled one decoded chunk at a time in order.
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\u0005'.code
            var key = 126
            var pos = -1
            var lastBlob = false
            // Same two-blob walk as the other string tables, but with its own starting chunk
            // lengths and keys, 126 then 60.
            while (true) {
                pos++
                decoded[count++] = decode(key, scramble(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = '\b'.code
                key = 60
                pos = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * Only a one-character chunk is XORed with 0x34. Longer chunks pass through unchanged.
         */
        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven positions and is combined with the key. For example, with
         * key 60, index 2 uses mask 95, so that char is XORed with 99.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 26
                    2 -> 95
                    3 -> 112
                    4 -> 51
                    5 -> 48
                    else -> 52
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
