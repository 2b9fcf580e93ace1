/*
 * Registers an id with the hub's owner and dispatches a callback that runs the handler only if
 * that id is still registered.
 */
package com.jetbrains.toolbox

class SignalEmitter(
    private val hub: SignalHub,
    private val handler: suspend (Any?) -> Unit,
) {
    suspend fun emit(): Any? {
        val id = nextId(hub.owner)
        val dispatch: suspend (Any?) -> Unit = {
            val removed = listeners(hub.owner).remove(id)
            if (removed != null) {
                handler(it)
            }
        }
        return hub.dispatch(dispatch)
    }
}
