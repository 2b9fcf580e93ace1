/*
 * Runs a presented action.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.ActionContext

import kotlinx.coroutines.CoroutineScope

interface ActionPerformer {
    companion object Default: ActionPerformer {
        /**
         * Only Enabled results run, each with a new PerformScope built from scope and context;
         * Hidden and Disabled are ignored without error.
         */
        fun perform(actionPerform: ActionPerform, scope: CoroutineScope, context: ActionContext) {
            if (actionPerform is ActionPerform.Enabled) {
                actionPerform.perform.invoke(PerformScope(scope, context))
            }
        }
    }
}
