/*
 * Turns a two-argument callback into one publish on the hub's resultEvents stream, sending the
 * product and payload together as a single pair with the product first.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.Zc.Za.Zc.Zl.Zga
import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.ProductInfo2

internal class EventPublisher(
    private val bus: EventHub,
) : (ProductInfo2, Zga) -> Unit {
    override fun invoke(
        p1: ProductInfo2,
        p2: Zga,
    ) {
        publish(p1, p2)
    }

    fun publish(
        product: ProductInfo2,
        payload: Zga,
    ) {
        bus.resultEvents.onNext(product to payload)
    }
}
