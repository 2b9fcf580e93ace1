/*
 * Sorts ProductInfo2 entries by versionCode descending; equal codes fall back to versionOrder with
 * the arguments swapped, so the tie-break is reversed too.
 */
package com.jetbrains.toolbox

internal object ItemComparator3 : Comparator<ProductInfo2> {
    override fun compare(first: ProductInfo2, second: ProductInfo2): Int {
        val firstVersionCode = first.versionCode
        val versionCode = second.versionCode
        if (firstVersionCode == versionCode) {
            return ProductInfo2.versionOrder.compare(second, first)
        } else {
            // Comparing the first entry at 5 with the second at 3 returns a negative value, so 5
            // sorts first.
            return versionCode.compareTo(firstVersionCode)
        }
    }
}
