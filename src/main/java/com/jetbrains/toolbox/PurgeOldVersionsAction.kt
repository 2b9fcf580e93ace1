/*
 * Returns an action that registers a cancel hook, so cancelling progress cancels subLifetime with
 * the title current at that moment.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.CoroutineScope

fun purgeOldVersionsAction(progress: ActionProgress, subLifetime: ActionProgress): suspend CoroutineScope.() -> Unit = {
    progress.onCanceled { subLifetime.cancel(progress.state.value.title) }
}
