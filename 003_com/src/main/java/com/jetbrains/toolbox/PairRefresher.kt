/*
 * PairRefresher ignores the task pair and reloads the item manager.
 */
package com.jetbrains.toolbox

internal class PairRefresher(private val itemManager: ItemManager) : (Pair<Task, Task>) -> Unit {

    override fun invoke(pair: Pair<Task, Task>) {
        itemManager.reload()
    }
}
