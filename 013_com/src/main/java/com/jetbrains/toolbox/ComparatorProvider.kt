/*
 * Exposes ProductInfo's version ordering as a reusable product comparator.
 */
package com.jetbrains.toolbox

class ComparatorProvider private constructor() {
    fun ordering(): Comparator<ProductInfo> = ProductInfo.versionOrder
}
