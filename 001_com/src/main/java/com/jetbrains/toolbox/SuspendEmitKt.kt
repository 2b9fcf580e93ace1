/*
 * Fires a Unit registry without a payload by dispatching Unit.
 */
package com.jetbrains.toolbox

public suspend fun HandlerRegistry<Unit>.emitUnit() {
    this.dispatch(Unit)
}
