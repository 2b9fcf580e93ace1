/*
 * Wraps an ActionDescription as a UI model, with localized text and flags copied from it by
 * fromActionDescription. Properties derived from the description mark delimiters, toggle state,
 * read-only entries and icons, and run executes only runnable actions.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.ui.ToggleAction
import com.jetbrains.toolbox.i18n.localize
import name.kropp.kotlinx.gettext.I18n

data class ActionModel(
    val text: String,
    private val action: ActionDescription,
    val parentDuplicate: Boolean,
    val enabled: Boolean,
    val dangerous: Boolean,
    val shouldClosePage: Boolean,
    val suitableForEnvironmentView: Boolean,
    val onError: (Throwable) -> Unit = {},
) {
    val delimiter = action is ActionDelimiter
    val toggle = (action as? ToggleAction)?.state

    // Read-only means neither a delimiter nor runnable, so the entry shows but cannot be
    // triggered.
    val readOnly = !delimiter && action !is RunnableActionDescription
    // Only runnable actions get an icon, wrapped as a DataUrl; otherwise it is null.
    val icon = (action as? RunnableActionDescription)?.icon?.let { DataUrl(it) }

    fun run(): Boolean {
        val action = (action as? RunnableActionDescription ?: return false)
        // This checks the live isEnabled rather than the enabled value captured at creation, and
        // validate must also pass; false tells the caller nothing ran.
        if (!action.isEnabled || !action.validate()) return false
        action.run()
        return true
    }

    companion object {
        /**
         * Non-runnable descriptions get fixed flags: enabled and suitable for environment view,
         * but not dangerous, not a parent duplicate and not closing the page.
         */
        fun fromActionDescription(action: ActionDescription, i18n: I18n): ActionModel {
            return when (action) {
                is RunnableActionDescription -> ActionModel(
                    action.label.localize(i18n),
                    action = action,
                    action.isParentDuplicate,
                    action.isEnabled,
                    action.isDangerous,
                    action.shouldClosePage,
                    action.isSuitableForEnvironmentView,
                )

                else -> ActionModel(
                    action.label.localize(i18n),
                    action = action,
                    false,
                    enabled = true,
                    false,
                    false,
                    true
                )
            }
        }
    }
}
