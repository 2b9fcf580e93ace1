/*
 * Builds one PatchChain for each distinct item id in first-seen order and routes lookups to it by
 * the entry's name.
 */
package com.jetbrains.toolbox

internal class PatchIndex(private val localItems: List<ProductDescriptor>, private val patches: List<ProductConfig>) {
  private val handlersByType: MutableMap<String, PatchChain> = LinkedHashMap()

  init {
    val ints = ProductDescriptor.cachedInts
    val ints1: IntArray? = ints
    val set: MutableSet<String> = LinkedHashSet()
    for (item in localItems) {
      val type = item.id
      if (!set.contains(type)) {
        set.add(type)
        // Each chain receives the full lists and filters them by type itself.
        handlersByType[type] = PatchChain(type, localItems, patches)
      }
      if (ints1 == null) {
        break
      }
    }
  }

  fun findResolution(entry: ProductEntry): Resolution? {
    val type = entry.name
    // An entry whose name matches no installed id gets null.
    val chain = handlersByType[type]
    if (chain != null) {
      return chain.findResolution(entry)
    }
    return null
  }
}
