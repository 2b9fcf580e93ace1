package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

/**
 *  Patch-chain resolver.
 */
internal class PatchChainResolver(
  applicationType   : String,
  localItems        : List<InstalledTool>,
         patches          : List<PatchInfo>
) {

  private val localItemsByName = mutableMapOf<String, InstalledTool>()
  private val patchesByTarget = mutableMapOf<String, PatchInfo>()

  init {
    val localPatches = mutableListOf<PatchInfo>()
    for (localItem in localItems
    ) {
      if (applicationType == localItem.name) {
        if (Installer.patchTool.verifyItem(localItem)) localItemsByName[localItem.version] = localItem
      }
    }

    if (localItemsByName.isNotEmpty()) {
      for (patchInfo in patches
      ) {
        if (applicationType == patchInfo.name) {
          if (Installer.patchTool.verifyPatch(patchInfo)) localPatches += patchInfo
        }
      }

      makePatchChain(patchesByTarget, localItemsByName.values, localPatches)
    }
  }

  /**
   *  Records in [patchesByTarget], for every build reachable from the local [items], the last patch
   *  of the cheapest path to it, using the given [candidates].
   */
  private fun makePatchChain(
    patchesByTarget : MutableMap<String, PatchInfo>,
    items           : Collection<InstalledTool>,
           candidates   : MutableList<PatchInfo>
  ) {
        val dist = mutableMapOf<String, Long>()
        for (local in items
        ) {
            dist[local.version] = 0
        }
        do {
            val patch = pickCheapestPatch(dist, candidates) ?: break
            val fromVal = dist[patch.fromBuild]!!
            val toValId = patch.toBuild
            val toVal = fromVal + patch.sizeInBytes
            if (toValId !in dist) {
                dist[toValId] = toVal
            } else if (dist[toValId]!! > toVal) {
                dist[toValId] = toVal
            } else {
                continue
            }
            patchesByTarget[toValId] = patch
        } while (true)
  }

  private fun pickCheapestPatch(
    dist    : Map<String, Long>,
           candidates : MutableList<PatchInfo>
  ): PatchInfo? {
    var result: PatchInfo? = null
    var resultFrom = 0L
    for (patch in candidates
    ) {
      val from = dist[patch.fromBuild]
      if (from == null) {
        continue
      } else {
        val sz = from + patch.sizeInBytes
        if (result == null || sz < resultFrom) {
          result = patch
          resultFrom = sz
          continue
        }
      }
    }
    if (result == null) return null
    candidates -= result

        return result
  }

  /**
   *  Tries to find a patch-chain to the specified application entry.
   *
   *  @returns null if no patch-chain was found or it is too large, else a [PatchSet], which can be used to bring
   *  the referenced source image to the desired state.
   */
  fun findPatchSet(item: AppDescriptor): PatchSet? {
    val result = buildChain(item)
    // Each patch in the chain lowers the allowed total size by a quarter of the full artifact size.
    return if (result != null && result.totalSize < item.artifact.size * (1 - 0.25 * result.patches.size)) result else null
        }

  /**
   *  Builds a patch-chain to the specified entry, if possible.
   *
   *  @returns the resulting patch-chain.
   */
  private fun buildChain(item: AppDescriptor): PatchSet? {
    val patchList = mutableListOf<PatchInfo>()
    var toId = item.build

    do {
      val localItem = localItemsByName[toId]
      if (localItem != null) {
        return PatchSet(localItem, patchList)
        }

      val patch = patchesByTarget[toId] ?: break
      patchList.add(0, patch)
      toId = patch.fromBuild
        } while (true)

    return null
  }
}
