/*
 * Orders ProductItems ascending by their selected item's orderValue and breaks ties with
 * AppDescriptor.AGE_ORDER applied to the selected items.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

internal object ProductItemOrder : Comparator<ProductItems> {
    override fun compare(a: ProductItems, b: ProductItems): Int {
        val orderA = a.selected.orderValue
        val orderB = b.selected.orderValue
        return if (orderA == orderB) {
            AppDescriptor.AGE_ORDER.compare(a.selected, b.selected)
        } else {
            orderA - orderB
        }
    }
}
