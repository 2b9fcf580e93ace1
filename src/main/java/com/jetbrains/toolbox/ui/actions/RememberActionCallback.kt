package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope

/**
 * Returns a remembered callback that performs the action with the given id in the current action context.
 * The callback does nothing if no such action is registered.
 */
@Composable
fun rememberActionCallback(actionId: ActionId): () -> Unit {
    val actionContext = LocalActionContext.current
    val actionScope = LocalActionScope.current

    // This is resolved on every recomposition and is null when no action is registered under the
    // id.
    val presentedAction = ActionEntity.byId(actionId)?.action?.present(actionContext)

    // Keying on all three rebuilds the callback when the action, scope or context changes, so an
    // outdated action is never performed.
    return remember(presentedAction, actionScope, actionContext) {
        {
            presentedAction?.let {
                ActionPerformer.Default.perform(it, actionScope, actionContext)
            }
        }
    }
}
