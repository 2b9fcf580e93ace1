/*
 * Orders ProductDescriptors by handing their raw entries to ProductEntry's shared comparator.
 */
package com.jetbrains.toolbox

import java.util.Comparator

object InstanceComparator : Comparator<ProductDescriptor> {
  override fun compare(o1: ProductDescriptor, o2: ProductDescriptor): Int {
    return ProductEntry.comparators.comparator.compare(o1.raw, o2.raw)
  }
}
