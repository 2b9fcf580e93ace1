package com.jetbrains.toolbox

internal object ItemComparator2 : Comparator<ProductInfo2> {

    /**
     * Compares two `ProductInfo2` objects for ordering purposes.
     *
     * The comparison logic follows this precedence:
     * 1. **Primary criterion: `buildInfo`**
     *    - The items are compared by their `buildInfo` version first.
     *    - **Note:** The versions are compared in reverse (i.e., `b.compareTo(a)`).
     *      This means a higher version of `buildInfo` is considered "less than" a lower version,
     *      causing it to be sorted first in an ascending list (newest first).
     *
     * 2. **Secondary criterion: `buildNumber`**
     *    - If the `buildInfo` values are identical, the comparison proceeds to `buildNumber`.
     *    - The `buildNumber` strings are wrapped in `Version3` for version comparison.
     *    - This comparison also follows a reversed order (i.e., `Version3(b).compareTo(Version3(a))`),
     *      meaning a higher build number is considered "less than" a lower one.
     *
     * @param a The first `ProductInfo2` object to compare.
     * @param b The second `ProductInfo2` object to compare.
     * @return A negative integer, zero, or a positive integer as the first argument is
     *         less than, equal to, or greater than the second, respectively.
     */
    override fun compare(a: com.jetbrains.toolbox.ProductInfo2, b: com.jetbrains.toolbox.ProductInfo2): Int {

        val zj = a.buildInfo
        val zj1 = b.buildInfo

        if (zj != zj1) {
            return zj1.compareTo(zj)
        } else {
            return Version3(b.buildNumber).compareTo(Version3(a.buildNumber))
        }
    }

}
