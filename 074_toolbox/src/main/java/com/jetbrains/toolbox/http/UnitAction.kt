/*
 * Runs the suspending action once in the caller's coroutine, then returns.
 */
package com.jetbrains.toolbox.http

private suspend fun Unit.UnitAction(action: suspend () -> Unit) {
  action()
}
