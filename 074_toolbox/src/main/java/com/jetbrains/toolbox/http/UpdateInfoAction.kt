/*
 * Invokes the given suspending action once on an UpdateReason receiver, then returns.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.UpdateReason

private suspend fun UpdateReason.UpdateInfoAction(action: suspend () -> Unit) {
  action()
}
