/*
 * Sorts ProductInfo2 in descending order. Higher buildInfo comes first. When buildInfo is equal,
 * the item whose buildNumber gives the larger Version3 comes first.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ProductInfoOrderComparator: Comparator<ProductInfo2> {
  override fun compare(item: ProductInfo2, other: ProductInfo2): Int {
    return if (item.buildInfo == other.buildInfo) Version3(other.buildNumber).compareTo(Version3(item.buildNumber))
    else other.buildInfo.compareTo(item.buildInfo)
  }
}
