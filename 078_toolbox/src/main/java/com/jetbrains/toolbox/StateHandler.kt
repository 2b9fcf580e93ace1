/*
 * Calls onUpdate on each handler with the product its StateOwner holds at that moment.
 */
package com.jetbrains.toolbox

internal class StateHandler(private val owner: StateOwner) : (AbstractPackageHandler) -> Unit {
    override fun invoke(handler: AbstractPackageHandler) {
        this.process(handler)
    }

    fun process(handler: AbstractPackageHandler) {
        handler.onUpdate(this.owner.product)
    }
}
