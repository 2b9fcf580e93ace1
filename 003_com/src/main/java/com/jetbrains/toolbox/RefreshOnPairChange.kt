/*
 * Discards the pair it receives and calls SessionManager2.refreshStateFor on the held manager,
 * whichever tasks changed.
 */
package com.jetbrains.toolbox

class RefreshOnPairChange(private val manager: SessionManager2) : (Pair<Task, Task>) -> Unit {
    override fun invoke(x: Pair<Task, Task>) {
        onPairRefresh(x)
    }

    fun onPairRefresh(x: Pair<Task, Task>) {
        SessionManager2.refreshStateFor(manager)
    }
}
