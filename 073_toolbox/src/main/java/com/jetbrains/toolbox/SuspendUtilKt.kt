/*
 * Signals a Unit flow by emitting one Unit, suspending while emit runs.
 */
package com.jetbrains.toolbox

suspend fun MutableFlow<Unit>.awaitHub() {
    emit(Unit)
}
