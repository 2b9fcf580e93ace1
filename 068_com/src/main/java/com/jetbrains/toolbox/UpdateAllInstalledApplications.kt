/*
 * Cancels the given action progress, and does nothing else.
 */
package com.jetbrains.toolbox

suspend fun cancelSubLifetime(progress: ActionProgress) {
    progress.cancel()
}
