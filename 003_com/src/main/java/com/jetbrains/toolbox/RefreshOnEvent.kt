/*
 * Ignores the Unit event and asks SessionManager2 to refresh state for the held manager.
 */
package com.jetbrains.toolbox

class RefreshOnEvent(private val manager: SessionManager2) : (Unit) -> Unit {
    override fun invoke(si: Unit) {
        onEvent(si)
    }

    fun onEvent(si: Unit) {
        SessionManager2.refreshStateFor(manager)
    }
}
