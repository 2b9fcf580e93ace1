/*
 * For one application type, finds the cheapest sequence of patches that leads from an installed
 * item of that type to each reachable version. Versions are nodes, and each patch links its
 * version (source) to its licenseKey (target) at a cost of its size. The constructor does all the
 * work. It filters items and patches through applyItem and applyPatch, then runs a Dijkstra-like
 * search and fills patchesById with the last patch on each cheapest path. findResolution later
 * walks those links backwards from a requested version.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class PatchChain(applicationType: String, localItems: List<ProductDescriptor>, _patches: List<ProductConfig>) {
  private val localItemsById: MutableMap<String, ProductDescriptor>
  private val patchesById: MutableMap<String, ProductConfig>

  init {
    val ints = ProductDescriptor.cachedInts
    localItemsById = LinkedHashMap()
    patchesById = LinkedHashMap()
    val ints1: IntArray? = ints
    val list = ArrayList<ProductConfig>()
    for (item in localItems) {
      if (applicationType == item.id && ArchiveInstaller.helper.applyItem(item)) {
        // Keyed by title; a later item with the same title replaces an earlier one.
        localItemsById[item.title] = item
      }
      if (ints1 == null) {
        break
      }
    }
    // With no installed items of this type, both maps stay empty, so findResolution always returns
    // null.
    if (localItemsById.isNotEmpty()) {
      for (patch in _patches) {
        if (applicationType == patch.name && ArchiveInstaller.helper.applyPatch(patch)) {
          list.add(patch)
        }
        if (ints1 == null) {
          break
        }
      }
      // Cheapest known total patch size to reach each version, starting from the installed items
      val map = LinkedHashMap<String, Long>()
      for (item in localItemsById.values) {
        // Installed versions cost nothing to reach; every other cost is a sum of patch sizes from
        // one of them.
        map[item.title] = 0L
        if (ints1 == null) {
          break
        }
      }
      var elapsed = 0L
      // Each pass consumes one patch from list, so the loop ends once no remaining patch has a
      // reached source.
      do {
        val currentTimeMillis = System.currentTimeMillis()
        val patch = pickCheapest(map, list) ?: break
        val source = patch.version
        elapsed += System.currentTimeMillis() - currentTimeMillis
        // Never null here, because pickCheapest returns only patches whose source is already in
        // map.
        val sourceCost = map[source]!!
        val target = patch.licenseKey
        val cost = sourceCost + patch.size
        if (map.containsKey(target)) {
          val existingCost = map[target]!!
          // Ties keep the existing route: a target already reached at 350, offered 250+100=350, is
          // left unchanged.
          if (existingCost <= cost) {
            continue
          }
        }
        map[target] = cost
        // Only the final patch is stored, and buildChain recovers the rest by following each
        // patch's source version.
        patchesById[target] = patch
      } while (ints1 != null)
      val logger = W7.i
      val builder = StringBuilder()
      logger.a(builder.append(lookupStrings[5]).append(applicationType).append(lookupStrings[1]).append(localItemsById.size).append(lookupStrings[2]).append(map.keys).toString())
    }
  }

  // Removes and returns the patch whose source is reachable at the lowest total size
  private fun pickCheapest(map: Map<String, Long>, list: MutableList<ProductConfig>): ProductConfig? {
    val ints = ProductDescriptor.cachedInts
    var best: ProductConfig? = null
    var bestCost = 0L
    val ints1: IntArray? = ints
    for (patch in list) {
      val sourceCost = map[patch.version]
      if (sourceCost != null) {
        val cost = sourceCost + patch.size
        // Strict < means the earliest patch in list order wins ties; e.g. source cost 0 with size
        // 120 gives 120, losing to source cost 50 with size 60 at 110.
        if (best == null || cost < bestCost) {
          bestCost = cost
          best = patch
        }
      }
      if (ints1 == null) {
        break
      }
    }
    if (best == null) {
      return null
    }
    val result: ProductConfig = best
    // Removal is what guarantees the constructor's loop terminates.
    list.remove(best)
    return result
  }

  fun findResolution(entry: ProductEntry): Resolution? {
    val resolution = buildChain(entry)
    // A chain is offered only when its totalSize is below the entry's own size, e.g. 70 against
    // 500 is returned, 700 against 500 is not.
    if (resolution != null && resolution.totalSize() < entry.size) {
      return resolution
    }
    return null
  }

  // Walks back from the entry's version through the chosen patches until an installed item is reached
  private fun buildChain(entry: ProductEntry): Resolution? {
    val list = ArrayList<ProductConfig>()
    var version = entry.title
    while (true) {
      val item = localItemsById[version]
      if (item != null) {
        return Resolution(item, list)
      }
      // A version that is neither installed nor a recorded patch target cannot be reached, so
      // there is no chain.
      val patch = patchesById[version] ?: return null
      // Prepending keeps the list ordered from the installed item towards the requested version.
      list.add(0, patch)
      version = patch.version
    }
  }

  companion object {
    private val lookupStrings: Array<String> = decodeStrings()

    // The string table is stored as two encoded blobs of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(7)
      val count = decodeChunks("", '\u000f', 59, result, 0)
      decodeChunks("", '\u000b', 12, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decodeChunks(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength.code
      var index = -1
      while (true) {
        index++
        out[count++] = decode(key, prepare(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
      }
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 120
          1 -> 5
          2 -> 70
          3 -> 51
          4 -> 10
          5 -> 33
          else -> 79
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
