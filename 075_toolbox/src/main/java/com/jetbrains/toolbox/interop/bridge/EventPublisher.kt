/*
 * Adapts a two-argument callback by wrapping the product and node into one Pair and posting it on
 * the service's event bus.
 */
package com.jetbrains.toolbox.interop.bridge

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppContext2
import com.jetbrains.toolbox.ProductInfo4
import kotlin.jvm.internal.Lambda

private class EventPublisher(private val service: AppContext2) : Lambda<Unit>(2), (ProductInfo4, fR) -> Unit {
    override fun invoke(product: ProductInfo4, node: fR) {
        dispatch(product, node)
    }
    fun dispatch(product: ProductInfo4, node: fR) {
        service.getEventBus().post(Pair(product, node))
    }
}
