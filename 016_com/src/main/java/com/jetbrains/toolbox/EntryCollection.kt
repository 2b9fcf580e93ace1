/*
 * Holds three lists (local item states, remote channel versions and project entries), turns them
 * into one JSON descriptor for a given InstallRegistry, and answers lookups against them.
 * toDescriptor writes the registry info, then splits the local entries in two and orders the
 * remote channels before serializing each list through its own descriptor method. Each lookup
 * method returns the first match in list order, or null. All JSON keys come from a companion array
 * that is filled once, when the class is first loaded.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EntryCollection(val localEntries: List<ToolboxItemState>,
                      val remoteEntries: List<ChannelVersions>,
                      val projectEntries: List<ProjectEntry>) : BaseModel() {

  fun toDescriptor(l: InstallRegistry): fR {
    val info = JsonObject()
    BaseModel.writeInfo(l.info(), info)
    // A set of the ownerIds of all local entries, so duplicates collapse; it is used only to test
    // whether a remote channel has a local owner.
    val updateAvailable = localEntries.map { 
      it.ownerId
    }.toSet()
      
    // Entries whose current app is not portable go under one key and the rest under another;
    // partition keeps the original order inside each part.
    val (outdated, uptodate) = localEntries.partition { !it.current.isPortable() }
    // channels whose owner is not installed locally come first
    val (outdatedChannels, actualChannels) = remoteEntries.partition { !updateAvailable.contains(it.channel) }

    // Each list is serialized independently, so an empty list still produces an empty array under
    // its key.
    val snapshot = JsonObject(
      strings[8] to info,
      strings[0] to toJsonArray(outdated.map { it.buildDescriptor(l) }),
      strings[12] to toJsonArray(uptodate.map { it.buildDescriptor(l) }),
      strings[1] to toJsonArray((outdatedChannels + actualChannels).map { it.toRequestJson(l) }),
      strings[7] to toJsonArray(projectEntries.map { it.toDescriptor(l) })
    )
    return snapshot
  }

  fun countInstalled(): Int {
    // Counts only the entries whose getTarget() is non-null; an empty collection gives 0.
    return localEntries.fold(0) { count, entry ->
      count + if (entry.getTarget() != null) 1 else 0
    }
  }

  fun getLocalItems(): List<InstalledApp> {
    return localEntries.map(ToolboxItemState::current)
  }

  fun findLocalEntry(b: fR): ToolboxItemState? {
    return localEntries.firstOrNull { it.isCurrent(b) }
  }

  fun findLocalEntryByIds(id: String, channelId: String): ToolboxItemState? {
    // Both the owner id and the owner name must match; the first such entry wins.
    return localEntries.firstOrNull { it.ownerId == id && it.ownerName == channelId }
  }

  fun findRemoteEntry(b: fR): ChannelVersions? {
    return remoteEntries.firstOrNull { it.isCompatible(b) }
  }

  fun findProjectEntry(b: fR): ProjectEntry? {
    return projectEntries.firstOrNull { it.matchesDescriptor(b) }
  }

  companion object {
    private val strings = decodeStrings(14)
    /**
     * Fills result in order across all blocks, so size0 must be at least the total number of
     * chunks or the index overflows.
     */
    private fun decodeStrings(size0: Int): Array<String?> {
      val result = arrayOfNulls<String>(size0)
      var next = 0
      // each block is a run of chunks, every chunk after the first is prefixed by its length
      for ((encoded, firstLength, key) in listOf(Triple("", 5, 79), Triple("", 6, 80))) {
        var start = 0
        var chunkLength = firstLength
        while (true) {
          result[next++] = decode(key, encoded.substring(start, start + chunkLength))
          start += chunkLength
          if (start >= encoded.length) {
            break
          }
          // The next chunk's length is the code of the single prefix character, which is then
          // skipped.
          chunkLength = encoded[start].toInt()
          start++
        }
      }
      return result
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra xor with a fixed value before the positional pass
        // below.
        chars[0] = (chars[0].toInt() xor 69).toChar()
      }
      for (index in chars.indices) {
        // The mask repeats every seven characters, so index 7 reuses index 0's mask, and each
        // character is xored with key combined with its mask.
        val mask = when (index % 7) {
          0 -> 3
          1 -> 102
          2 -> 66
          3 -> 113
          4 -> 81
          5 -> 99
          else -> 69
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }

      // Interning makes equal decoded keys share one instance.
      return String(chars).intern()
    }
  }
}
