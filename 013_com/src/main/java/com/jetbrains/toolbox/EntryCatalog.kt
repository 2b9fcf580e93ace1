/*
 * Holds three entry lists (local files, remote products and project serializers) and turns them
 * into one nested request object whose keys come from a shared string table. buildRequest collects
 * stats and flags, then splits the local entries by whether their installed tool is disabled. It
 * splits the remote entries by whether their name equals some local path, and serializes every
 * group through buildConfig with the same cache. The lookup methods return the first entry in list
 * order that matches, or null. The companion's init fills the string table once, before any method
 * reads it.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class EntryCatalog(
    private val localEntries: List<FileEntry>,
    private val remoteEntries: List<ProductInfo>,
    private val projectEntries: List<ToolSerializer>,
) : ToolboxCompanion() {

    fun buildRequest(cache: EntryCache, timestamps: FileTimestampCache): Zga {
        val stats = objectOf(
            strings[8] to countResolved()
        )
        ToolboxCompanion.putCommonInfo(cache.getEnvironment(), stats)
        val flags = objectOf(
            strings[7] to timestamps.getLastCheck(),
            strings[19] to (cache.findSecondary() != null),
        )

        // The set gives fast membership checks and collapses duplicate paths; remote entries are
        // compared by name against these local paths.
        val names = localEntries.map { it.getPath() }.toSet()

        // These two filters partition the local entries, so each one lands in exactly one group.
        val usable = localEntries.filter { !it.getInstalledTool().isDisabled() }
        val broken = localEntries.filter { it.getInstalledTool().isDisabled() }
        // Likewise fresh and stale partition the remote entries: a product named like an existing
        // local path is stale, otherwise fresh.
        val fresh = remoteEntries.filter { it.getName() !in names }
        val stale = remoteEntries.filter { it.getName() in names }

        // Every pair is non-null, so all eight groups are emitted, even when they are empty
        // arrays.
        return objectOf(
            *listOfNotNull(
                (strings[3] to stats),
                (strings[12] to flags),
                (strings[4] to usable.map { it.buildConfig(cache) }.arrayOf()),
                (strings[5] to broken.map { it.buildConfig(cache) }.arrayOf()),
                (strings[11] to fresh.map { it.buildConfig(cache) }.arrayOf()),
                (strings[6] to stale.map { it.buildConfig(cache) }.arrayOf()),
                (strings[13] to projectEntries.map { it.buildConfig(cache) }.arrayOf()),
                (strings[16] to stale.map { it.buildConfig(cache) }.arrayOf()),
            ).toTypedArray()
        )
    }

    /**
     * For example, three entries of which one resolves to null give 2; an empty list gives 0.
     */
    fun countResolved(): Int {
        var count = 0
        for (entry in localEntries) {
            if (entry.resolve() != null) count++
        }
        return count
    }

    fun getEntries(): List<InstalledTool> = localEntries.map { it.getInstalledTool() }

    fun getLocalEntries(): List<FileEntry> = localEntries

    fun getRemoteEntries(): List<ProductInfo> = remoteEntries

    fun getProjectEntries(): List<ToolSerializer> = projectEntries

    fun findLocalEntry(query: Zga): FileEntry? {
        return localEntries.find { it.matches(query) }
    }

    /**
     * Both path and name must be equal exactly, with case counting.
     */
    fun findLocalEntryByName(path: String, name: String): FileEntry? {
        return localEntries.find { it.getPath() == path && it.getName() == name }
    }

    fun findRemoteEntry(query: Zga): ProductInfo? {
        return remoteEntries.find { it.matchesChannel(query) }
    }

    fun findProjectEntry(query: Zga): ToolSerializer? {
        return projectEntries.find { it.matches(query) }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from its two encoded segments at class load.
        init {
            // The table has 20 slots to match the indices used in buildRequest; the later cast
            // assumes each slot was filled.
            val table = arrayOfNulls<String>(20)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var pos = -1
            var key = 28
            var secondPart = false
            // Each pass decodes the chunk after pos, and the character that follows it gives the
            // next chunk's length. When the first segment runs out, decoding moves on to the
            // second segment with key 100 and a first chunk of 7.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    data = ""
                    length = data.length
                    chunk = 7
                    pos = -1
                    key = 100
                    secondPart = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra xor with 0x52 before the regular decode.
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so each character is xored
                // with key xor mask; with key 28 at i = 0 that is 28 xor 25 = 5.
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 117
                    2 -> 119
                    3 -> 13
                    4 -> 58
                    5 -> 72
                    else -> 82
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
