package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

/**
 *  Registry of patch-chain resolvers by application type.
 */
class EntryRegistry(localItems: List<InstalledTool>, patches: List<PatchInfo>) {

  private val entriesByType = mutableMapOf<String, PatchChainResolver>()

  init {
    for (localItem in localItems
    ) {
      val type = localItem.name
      if (type !in entriesByType) {
        entriesByType[type] = PatchChainResolver(type, localItems, patches)
      }
    }
  }

    /**
     *  Tries to find a [PatchSet] for the specified [AppDescriptor]. The result is an aggregate
     *  of source image and supporting patches, if appropriate, with a sufficiently small size.
     *
     *  @returns A matching chain or null, if no appropriate chain was found.
     */
    fun findPatchSet(item: AppDescriptor): PatchSet? = entriesByType[item.id]?.findPatchSet(item)

}
