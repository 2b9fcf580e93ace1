package com.jetbrains.toolbox

/** Indexes downloaded items and patch descriptors, then resolves incremental update routes. */
class PatchPlanner(
    private val localItems: List<ProductDescriptor>,
    private val patches: List<AppInfoLite>,
) {
  /** Application type → patch graph of that application. */
  private val plansByApplication: Map<String, ApplicationPatchGraph> = buildMap {
    for (item: ProductDescriptor in localItems) {
      if (containsKey(item.name)) continue
      put(item.name, ApplicationPatchGraph(item.name, localItems, patches))
    }
  }

  /**
   * Returns a chain of patches that leads from a downloaded item to [update], or null when the
   * application is unknown or its graph offers no suitable chain.
   */
  fun resolveUpdate(update: AppInfo): PatchSet? {
    return plansByApplication[update.title]?.resolve(update)
  }
}
