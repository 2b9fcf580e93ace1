/*
 * Delegates coroutine work to the wrapped scope and collects release tasks in a caller-owned list
 * for later execution.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

class ReleasingScope(scope: CoroutineScope, private val releaseTasks: MutableList<suspend () -> Unit>) :
    ReleasingCoroutineScope, CoroutineScope by scope {
    override fun releaseFinally(x: suspend () -> Unit) {
        // Locking on the list serializes concurrent registrations.
        synchronized(releaseTasks) {
            releaseTasks.add(x)
        }
    }
}
