/*
 * StateRefresher ignores the app source and reloads the item manager.
 */
package com.jetbrains.toolbox

internal class StateRefresher(private val itemManager: ItemManager) : (AppSource) -> Unit {

    override fun invoke(source: AppSource) {
        itemManager.reload()
    }
}
