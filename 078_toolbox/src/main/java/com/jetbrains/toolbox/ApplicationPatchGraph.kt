package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * Patch graph of a single application. A Dijkstra-like pass over its patches records, for every
 * reachable version, the cheapest patch leading to it; downloaded items are the zero-cost starts.
 */
internal class ApplicationPatchGraph(
    applicationType: String,
    localItems: List<ProductDescriptor>,
    _patches: List<AppInfoLite>,
) {
  /** Version → downloaded item of this application. */
  private val localItemsByKey: MutableMap<String, ProductDescriptor> = mutableMapOf()

  /** Target version → the cheapest patch leading to it. */
  private val patchesByTarget: MutableMap<String, AppInfoLite> = mutableMapOf()

  init {
    for (item: ProductDescriptor in localItems) {
      if (applicationType == item.name && LocalFileValidator.verifyItem(item)) {
        localItemsByKey[item.version] = item
      }
    }
    if (localItemsByKey.isNotEmpty()) {
      val patches: MutableList<AppInfoLite> = mutableListOf()
      for (patch: AppInfoLite in _patches) {
        if (applicationType == patch.name && LocalFileValidator.verifyPatch(patch)) {
          patches.add(patch)
        }
      }
      val dist: MutableMap<String, Long> = mutableMapOf()
      for (item: ProductDescriptor in localItemsByKey.values) {
        dist[item.version] = 0L
      }
      var adHoc: Long = 0
      while (true) {
        val _start: Long = System.currentTimeMillis()
        val state: AppInfoLite = pickCheapestPatch(dist, patches) ?: break
        val target: String = state.version
        adHoc += System.currentTimeMillis() - _start
        val distance: Long = dist[target]!! + state.sizeBytes
        if (!dist.containsKey(state.channel) || dist[state.channel]!! > distance) {
          dist[state.channel] = distance
          patchesByTarget[state.channel] = state
        }
      }
      W7.i.a(strings[3] + applicationType + strings[1] + localItemsByKey.size + strings[5] + dist.keys)
    }
  }

  /** Removes and returns the patch with the lowest total cost from an already reached version. */
  private fun pickCheapestPatch(map: Map<String, Long>, list: MutableList<AppInfoLite>): AppInfoLite? {
    var state: AppInfoLite? = null
    var value: Long = 0
    for (candidate in list) {
      val base: Long? = map[candidate.version]
      if (base != null) {
        val distance: Long = base + candidate.sizeBytes
        if (state == null || distance < value) {
          state = candidate
          value = distance
        }
      }
    }
    if (state == null) {
      return null
    }
    val cheapest: AppInfoLite = state
    list.remove(state)
    return cheapest
  }

  /** Null when no chain exists or its total size is not below the full size of [update]. */
  fun resolve(update: AppInfo): PatchSet? {
    val chain: PatchSet? = resolveChain(update)
    if (chain != null && chain.totalSize < update.sizeBytes) {
      return chain
    }
    return null
  }

  /** Walks back from the target version through the recorded patches to a downloaded item. */
  private fun resolveChain(update: AppInfo): PatchSet? {
    val patches: MutableList<AppInfoLite> = mutableListOf()
    var key: String = update.displayName
    while (true) {
      val local: ProductDescriptor? = localItemsByKey[key]
      if (local != null) {
        return PatchSet(local, patches)
      }
      val patch: AppInfoLite = patchesByTarget[key] ?: return null
      patches.add(0, patch)
      key = patch.version
    }
  }

  companion object {
    private val strings: Array<String>

    private fun toXorChars(text: String): CharArray {
      val chars: CharArray = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 77).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
        val c: Char = chars[index]
        val slot = index % 7
        val mask =
            if (slot != 6) {
              if (slot != 5) {
                if (slot != 4) {
                  if (slot != 3) {
                    if (slot != 2) {
                      if (slot != 1) {
                        if (slot != 0) 77 else 12
                      } else 84
                    } else 124
                  } else 109
                } else 93
              } else 91
            } else 77
        chars[index] = (c.code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }

    // Decodes the string table: two sources, each a run of length-prefixed chunks.
    init {
      val decoded = arrayOfNulls<String>(7)
      var index = 0
      var source = ""
      var length = "".length
      var chunkLength = 15
      var key = 70
      var secondPart = false
      var position = -1
      while (true) {
        position++
        decoded[index++] = decodeString(key, toXorChars(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = source[position].code
          continue
        }
        if (secondPart) {
          break
        }
        source = ""
        length = "".length
        chunkLength = 16
        key = 91
        secondPart = true
        position = -1
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }
  }
}
