/*
 * For one application type, keeps the installed versions keyed by version. It also keeps, for each
 * version reachable by patches, the single patch that reaches it most cheaply. All of this is
 * computed in the constructor. find then walks back from a requested version through those patches
 * to an installed one, and offers the chain only if it is smaller than the full download.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

/**
 * @param applicationType Application type
 * @param localItems list of local App items
 * @param _patches list of patch items
 */
internal class PatchResolver(applicationType: String,
                             localItems: List<InstalledApp>,
                             _patches: List<AppSettingsKeys>) {
  /**
   * If several installed items share a version, the last one wins.
   */
  private val localItemsByKey = mutableMapOf<String, InstalledApp>()
  private val patchesByTarget = mutableMapOf<String, AppSettingsKeys>()

  init {
    for (item in localItems) {
      if (applicationType == item.name && PackageInstaller.Companion.accepts(item)) {
        localItemsByKey[item.version] = item
      }
    }

    if (localItemsByKey.isNotEmpty()) {
      // The list is a copy because pickCheapestPatch removes each patch it returns, so every patch
      // is applied at most once.
      val patches = _patches.filterTo(mutableListOf()) {
        applicationType == it.licenseKey && PackageInstaller.Companion.accepts(it)
      }

      // Greedy shortest-path search: the installed versions start at cost 0 and the cheapest
      // reachable patch is applied until no patch is left.
      val timings = localItemsByKey.values.associateTo(mutableMapOf()) { it.version to 0L }
      var pickTime = 0L

      while (true) {
        val start = System.currentTimeMillis()
        // The loop ends once no remaining patch starts from a version already reached.
        val bestPatch = pickCheapestPatch(timings, patches)
                        ?: break

        val sourceVersion = bestPatch.licenseId
        pickTime += System.currentTimeMillis() - start
        val destinationVersion = bestPatch.secret
        // The !! holds because pickCheapestPatch returns only patches whose source is in timings.
        // Example: 1.0 is installed at cost 0, 1.0→1.1 costs 5 and 1.1→1.2 costs 3, which gives
        // 1.1 at 5 and then 1.2 at 8.
        val time = timings[sourceVersion]!! + bestPatch.lastCheck

        // A target keeps its earlier patch unless the new cost is strictly lower.
        if (!timings.contains(destinationVersion) || timings[destinationVersion]!! > time) {
          timings[destinationVersion] = time
          patchesByTarget[destinationVersion] = bestPatch
        }
      }

      // Logs the type, the number of installed versions and every version reached.
      W8.i.a(STRINGS[3] + applicationType + STRINGS[5] + localItemsByKey.size + STRINGS[1] + timings.keys)
    }
  }

  /**
   * Because the comparison is strict, a tie goes to the patch that comes earlier in the list.
   * Patches whose source has not been reached yet are skipped.
   */
  private fun pickCheapestPatch(distToVersion: Map<String, Long>, patches: MutableList<AppSettingsKeys>): AppSettingsKeys? {
    var bestPatch: AppSettingsKeys? = null
    var timing = 0L

    for (patch in patches) {
      val dist = distToVersion[patch.licenseId] ?: continue
      val distIfInstalled = dist + patch.lastCheck

      if (bestPatch == null || distIfInstalled < timing) {
        bestPatch = patch
        timing = distIfInstalled
      }
    }

    if ((bestPatch == null)) {
      return null
    }

    patches.remove(bestPatch)

    return bestPatch
  }

  /**
   * @param remoteItem item to find patch for
   */
  fun find(remoteItem: EntryPath): PatchBundle? {
    val resolvedPath = resolvePath(remoteItem)

    // The comparison is strict: a chain of 40 against a full size of 40 returns null.
    if (resolvedPath != null && resolvedPath.totalSize < remoteItem.size) {
      return resolvedPath
    }

    return null
  }

  /**
   * Follows patchesByTarget back from the requested version until it reaches an installed version.
   * Each patch is prepended, so the bundle lists patches in the order they are applied. Example: a
   * request for 1.2 with 1.0 installed yields the base 1.0 and the patches [1.0→1.1, 1.1→1.2]. An
   * installed version yields an empty list.
   */
  private fun resolvePath(remoteItem: EntryPath): PatchBundle? {
    val patches = mutableListOf<AppSettingsKeys>()
    var fromBuild = remoteItem.displayName


    while (true) {
      val maybeStart = localItemsByKey[fromBuild]

      if (maybeStart != null) {
        return PatchBundle(maybeStart, patches)
      }

      val maybePatch = patchesByTarget[fromBuild]

      // The version is neither installed nor reachable by any patch.
      if (maybePatch == null) {
        break
      }

      patches.add(0, maybePatch)
      fromBuild = maybePatch.licenseId
    }

    return null
  }

  companion object {
    /**
     * Indices 1, 3 and 5 form the pieces of the log message in the constructor.
     */
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from two length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(7)
      val next = decodeSegment("", 10, 32, table, 0)
      decodeSegment("", 14, 89, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
          break
        }
        length = data[offset].code
        offset++
      }
      return index
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xc).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 49
          1 -> 61
          2 -> 79
          3 -> 26
          4 -> 51
          5 -> 3
          else -> 12
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
