/*
 * For each product it gets, builds an ApplyHandler and has the ServiceHub run it over its package
 * handlers.
 */
package com.jetbrains.toolbox

internal class ForwardHandler(private val serviceHub: ServiceHub) : (ProductDescriptor) -> Unit {
    override fun invoke(product: ProductDescriptor) {
        this.process(product)
    }

    fun process(product: ProductDescriptor) {
        val callback = ApplyHandler(product)
        this.serviceHub.forEachHandler(callback)
    }
}
