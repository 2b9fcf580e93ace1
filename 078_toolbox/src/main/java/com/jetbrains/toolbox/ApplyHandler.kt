/*
 * Turns a ProductDescriptor into a function that calls onRepair with it on each
 * AbstractPackageHandler passed in.
 */
package com.jetbrains.toolbox

internal class ApplyHandler(
    private val product: ProductDescriptor
) : (AbstractPackageHandler) -> Unit {
    override fun invoke(handler: AbstractPackageHandler) {
        this.process(handler)
    }

    fun process(handler: AbstractPackageHandler) {
        handler.onRepair(this.product)
    }
}
