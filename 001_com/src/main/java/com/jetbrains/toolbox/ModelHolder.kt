/*
 * Holds the latest AppInventory in a mutable field, starting empty, and serves it through
 * ModelProvider.
 */
package com.jetbrains.toolbox

class ModelHolder: ModelProvider {
    private var state = AppInventory(emptyList(), emptyList(), emptyList())

    override fun getState(): AppInventory = this.state

    fun setState(value: AppInventory) {
        this.state = value
    }
}
