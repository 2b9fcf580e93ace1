/*
 * Runs the suspending action once for a VersionFilterState receiver and returns afterwards.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.VersionFilterState

private suspend fun VersionFilterState.UpdateStateAction(action: suspend () -> Unit) {
  action()
}
