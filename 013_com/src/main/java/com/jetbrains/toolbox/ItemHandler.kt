/*
 * Plans how to reach a requested build of one application from the builds already installed by
 * chaining patches. The constructor keeps only accepted tools and patches whose name matches the
 * application type. It then runs a cheapest-path search in which each patch leads from its path
 * build to its url build and adds its timeout to the cost. findBundle later walks the stored
 * patches backwards from the requested build to an installed one.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

internal class ItemHandler(applicationType: String, localItems: List<InstalledTool>, _patches: List<ConfigWrapper>) {
  /**
   * Installed tools keyed by version; these versions are where every patch chain starts.
   */
  private val localItemMap: MutableMap<String, InstalledTool> = LinkedHashMap<String, InstalledTool>()
  /**
   * Keyed by the build a patch produces (its url) and holds the cheapest patch found for that
   * build.
   */
  private val patchMap: MutableMap<String?, ConfigWrapper?> = LinkedHashMap<String?, ConfigWrapper?>()

  fun findBundle(productInfo: ProductInfo2): ItemBundle? {
    val bundle: ItemBundle? = this.buildBundle(productInfo)
    if (bundle == null) {
      return null
    }
    // A bundle is returned only when its totalSize is strictly below productInfo.size; an equal or
    // larger size gives null.
    return if (bundle.totalSize >= productInfo.size) null else bundle
  }

  private fun buildBundle(productInfo: ProductInfo2): ItemBundle? {
    var buildNumber: String = productInfo.buildNumber
    val patchChain = ArrayList<ConfigWrapper>()
    // Prepends each patch so the chain runs from the installed build to the target. For example,
    // with version 1 installed and patches 1→2 and 2→3, target 3 yields tool 1 with [1→2, 2→3].
    while (true) {
      val installedTool = this.localItemMap.get(buildNumber)
      if (installedTool != null) {
        return ItemBundle(installedTool, patchChain)
      }
      // A build that is neither installed nor produced by a stored patch is unreachable.
      val configWrapper = this.patchMap.get(buildNumber) ?: return null
      patchChain.add(0, configWrapper)
      buildNumber = configWrapper.path
    }
  }

  // Takes the reachable patch with the lowest accumulated cost out of the list.
  private fun pickCandidate(map: MutableMap<String, Long?>, list: MutableList<ConfigWrapper>): ConfigWrapper? {
    val iterator = list.iterator()
    var configWrapper: ConfigWrapper? = null
    var bestCost: Long = 0
    while (iterator.hasNext()) {
      val candidate = iterator.next()
      val baseCost = map.get(candidate.path)
      if (baseCost != null) {
        val cost = baseCost + candidate.timeout
        // On a tie the earlier candidate in list order is kept, because only a strictly lower cost
        // replaces it.
        if (configWrapper != null && cost >= bestCost) {
          continue
        }
        bestCost = cost
        configWrapper = candidate
      }
    }
    if (configWrapper == null) {
      return null
    }
    // Removing the chosen patch means each patch is taken at most once.
    list.remove(configWrapper)
    return configWrapper
  }

  init {
    for (installedTool in localItems) {
      if (applicationType != installedTool.name) {
        continue
      }
      if (PackageInstaller.isAccepted(installedTool)) {
        this.localItemMap.put(installedTool.version, installedTool)
      }
    }
    // With no installed build no chain can start, so patchMap stays empty.
    if (this.localItemMap.isNotEmpty()) {
      val candidates = ArrayList<ConfigWrapper>()
      for (configWrapper in _patches) {
        if (applicationType == configWrapper.name) {
          if (PackageInstaller.isAccepted(configWrapper)) {
            candidates.add(configWrapper)
          }
        }
      }
      // Installed versions start at cost 0, and other builds get the cost of their cheapest known
      // chain.
      val costs = LinkedHashMap<String, Long?>()
      val iterator = this.localItemMap.values.iterator()
      while (iterator.hasNext()) {
        costs.put(iterator.next().version, 0L)
      }
      var elapsed: Long = 0
      while (true) {
        val currentTimeMillis = System.currentTimeMillis()
        val patch = this.pickCandidate(costs, candidates) ?: break
        val path = patch.path
        elapsed += System.currentTimeMillis() - currentTimeMillis
        // pickCandidate only returns patches whose path is already in costs, so this lookup always
        // finds a value.
        val storedCost = costs.get(path) ?: throw NullPointerException()
        val baseCost = storedCost as Long
        val url = patch.url
        val newCost = baseCost.toLong() + patch.timeout
        // A build is reassigned only if it is new or the new chain is strictly cheaper. For
        // example, if build 3 is already reached at cost 10, a route costing 12 is ignored.
        if (costs.containsKey(url) && costs.get(url)!! <= newCost) {
        }
        else {
          costs.put(url, newCost)
          this.patchMap.put(url, patch)
        }
      }
      ZVk.Zd.Za(strings[6] + applicationType + strings[5] + this.localItemMap.size + strings[1] + costs.keys)
    }
  }

  companion object {
    private val strings: Array<out String> =
      buildStrings()

    // Decodes the string table: each segment is preceded by its length character.
    private fun buildStrings(): Array<out String> {
      val result = arrayOfNulls<String>(7)
      var index = 0
      var encoded = ""
      var length = encoded.length
      var segmentLength = '\u000f'.code
      var offset = -1
      var key = 6
      var secondPart = false
      while (true) {
        offset++
        result[index++] = decryptChars(key, toChars(encoded.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < length) {
          segmentLength = encoded[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        secondPart = true
        encoded = ""
        length = encoded.length
        segmentLength = '\u000e'.code
        offset = -1
        key = 97
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<out String>
    }

    private fun toChars(s: String): CharArray {
      var chars: CharArray = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 52).toChar()
      }
      return chars
    }

    private fun decryptChars(i: Int, chars: CharArray): String {
      for (i2 in chars.indices) {
        // Each char is XORed with the key combined with one of seven values chosen by index modulo
        // 7.
        chars[i2] = (chars[i2].code xor (i xor when (i2 % 7) {
          0 -> 104
          1 -> 73
          2 -> 100
          3 -> 44
          4 -> 28
          5 -> 59
          else -> 52
        })).toChar()
      }
      return String(chars).intern()
    }
  }
}
