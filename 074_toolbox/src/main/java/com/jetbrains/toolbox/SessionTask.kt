/*
 * Suspending task that reports the given reason to the registry's change events.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

suspend fun SessionTask(
    activityScope: CoroutineScope,
    reason: ChangeReason,
    holder: HandlerRegistry
) {
    holder.changeEvents().reportChange(reason)
}
