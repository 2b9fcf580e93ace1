/*
 * Keeps the latest AppCatalog for ItemProvider readers; it stays empty until setState replaces it.
 */
package com.jetbrains.toolbox

class StateHolder : ItemProvider {
    private var state: AppCatalog = AppCatalog(emptyList(), emptyList(), emptyList())

    override fun getState(): AppCatalog {
        return state
    }

    fun setState(state: AppCatalog) {
        this.state = state
    }
}
