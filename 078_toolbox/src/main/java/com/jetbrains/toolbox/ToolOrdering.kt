/*
 * Wraps the provider that ToolOrderComparator reads its preferred order from, and names each
 * descriptor by its handle label.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ToolOrdering(val provider: fR) {

    companion object {
        @JvmField
        val factory = ToolOrderingFactory()
    }

    internal fun nameOf(o: ProductDescriptor): String {
        return o.handle.label
    }

    fun comparator(): Comparator<ProductDescriptor> {
        return ToolOrderComparator<ProductDescriptor>(this@ToolOrdering)
    }
}
