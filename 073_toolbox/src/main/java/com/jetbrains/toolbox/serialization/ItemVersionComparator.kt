package com.jetbrains.toolbox.serialization

/**
 * Orders products by the order value of their current items,
 * falling back to the item order comparator when those are equal.
 */
internal object ItemVersionComparator : Comparator<ProductUpdate> {
  override fun compare(o1: ProductUpdate, o2: ProductUpdate): Int {
    val first = o1.current.getOrderValue()
    val second = o2.current.getOrderValue()
    return if (first == second) AppManifest.Companion.orderComparator().compare(o1.current, o2.current) else first - second
  }
}
