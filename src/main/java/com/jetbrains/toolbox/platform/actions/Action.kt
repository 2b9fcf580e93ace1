/*
 * Decides how an action shows in a given ActionContext. present hides it when any required DataKey
 * is missing from the context, and only otherwise asks its Presenter. That Presenter comes from
 * ActionBuilder.build and yields Hidden, Disabled or Enabled.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.context.DataKey

data class Action internal constructor(
    val id: ActionId,
    private val requirements: Set<DataKey<*>>,
    private val optionals: Set<DataKey<*>>,
    val defaultPresentation: ActionPresentation,
    val tags: Set<ActionTag>,
    private val nameAliases: List<String>,
    val shortcuts: Set<CommonTrigger>,
    val directShortcutsEnabled: Boolean,
    private val presenter: Presenter
) {
    /**
     * Presenters configure an [ActionPresentation] (name and icon) as well as [PresenterScope.enabled] and
     * [PresenterScope.hidden] states.
     */
    fun interface Presenter {
        fun present(context: ActionContext): ActionPerform
    }

    fun present(context: ActionContext): ActionPerform {
        // With an empty requirements set this is false, so the presenter always runs.
        val hidden = requirements.any { !context.contains(it) }

        if (hidden) {
            return ActionPerform.Hidden
        }

        return presenter.present(context)
    }
}
