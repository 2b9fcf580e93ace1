/*
 * Builds one JSON request from three lists (local update states, remote channels and project
 * entries), and looks up an entry of each kind from an incoming request. buildRequest writes the
 * registry's primary artifact into a nested object. It then serializes each list through its own
 * element's method and adds the results as arrays under keys taken from a decoded string table.
 * The lookup methods scan their list in order and return the first match.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EntryBundle(
    val localEntries: List<UpdateState>,
    val remoteEntries: List<UpdateChannel>,
    val projectEntries: List<ProjectEntry>
) : ArtifactRegistry() {

    /**
     * Adds fields in a fixed order: the primary object, then managed local entries, standalone
     * local entries, remote channels and projects. Each key is an index into the decoded table.
     */
    fun buildRequest(registry: ItemRegistry): fR {
        val request = JsonUtils.objectOf()
        ArtifactRegistry.writeTo(registry.primary, request)
        // Collecting channel ids into a set lets each remote entry be tested for a local
        // counterpart; duplicate local channels collapse into one id.
        val channels = localEntries.map { it.channel }.toSet()
        val managed = localEntries.filter { !it.current.isStandalone() }
        val standalones = localEntries.filter { it.current.isStandalone() }
        // Remote channels with no local counterpart are placed in the array before those with one,
        // and filter keeps the original order inside each group.
        val unknownChannels = remoteEntries.filter { !channels.contains(it.channelId) }
        val knownChannels = remoteEntries.filter { channels.contains(it.channelId) }
        val fields = mutableListOf<Pair<String, Any>>()
        fields.add(strings[1] to request)
        fields.add(strings[13] to JsonUtils.arrayFrom(managed.map { it.applyPolicy(registry) }))
        fields.add(strings[11] to JsonUtils.arrayFrom(standalones.map { it.applyPolicy(registry) }))
        fields.add(strings[7] to JsonUtils.arrayFrom((unknownChannels + knownChannels).map { it.buildRequest(registry) }))
        fields.add(strings[2] to JsonUtils.arrayFrom(projectEntries.map { it.buildRequest(registry) }))
        val result = JsonUtils.objectOf(*fields.toTypedArray())
        // This replacement of AppItem.state with a fresh four-element array runs only when
        // cachedIds is non-null, and only after every entry has been serialized.
        if (ItemId.cachedIds != null) {
            AppItem.state = IntArray(4)
        }
        return result
    }

    /**
     * Returns 0 for an empty list, and otherwise the number of local entries whose currentOffer is
     * non-null.
     */
    fun countFound() = localEntries.count { it.currentOffer() != null }

    fun getDescriptors(): List<AppItem> = localEntries.map { it.current }

    /**
     * This lookup and the three below return the first entry that matches in list order, or null
     * when none does.
     */
    fun findLocal(request: fR): UpdateState? = localEntries.firstOrNull { it.matchesRequest(request) }

    fun findLocalByKey(channel: String, description: String): UpdateState? =
        localEntries.firstOrNull { it.channel == channel && it.description == description }

    fun findRemote(request: fR): UpdateChannel? = remoteEntries.firstOrNull { it.matchesChannel(request) }

    fun findProject(request: fR): ProjectEntry? = projectEntries.firstOrNull { it.matches(request) }

    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed segments, each block with its own key.
        init {
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var segmentLength = 9
            var key = 1
            var secondBlock = false
            var index = -1
            while (true) {
                // After a segment is read, the character at index holds the next segment's length,
                // and this increment skips it. For example, with length 9 starting at 0, the
                // segment is 0 to 9, the length is read at 9 and the next segment starts at 10.
                index++
                decoded[count++] = decryptString(key, toXorChars(encoded.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = encoded[index].toInt()
                    continue
                }
                // The second block restarts the scan with a first segment length of 15 and key 3,
                // and the loop ends after it.
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                segmentLength = 15
                key = 3
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        /**
         * Only single-character strings are changed, by XOR of their character with 0x29; longer
         * strings come back as they are.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 0x29).toChar()
            }
            return cs
        }

        /**
         * Each character is XORed with key xor a mask chosen by index mod 7. For example, at index
         * 8 the mask is 125, so with key 1 the character is XORed with 124.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (index < length) {
                val mask = when (index % 7) {
                           0 -> 22
                    1 -> 125
                    2 -> 2
                    3 -> 105
                    4 -> 72
                    5 -> 30
                    else -> 41
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
