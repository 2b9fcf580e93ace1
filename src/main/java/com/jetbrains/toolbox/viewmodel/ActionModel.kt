/*
 * Turns an ActionDescription into a flat model the UI can render and invoke. The companion factory
 * copies flags from runnable descriptions and uses fixed defaults for any other kind. Derived
 * properties classify the wrapped action as delimiter, toggle or read-only, and expose its icon;
 * run() executes it only when allowed.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.ui.ToggleAction
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.mime.DataUri
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Data for ui to run actions.
 */
data class ActionModel constructor(
    val builtinActionId: BuiltinActionId?,
    val text: String,
    private val action: ActionDescription,
    val parentDuplicate: Boolean,
    val enabled: Boolean,
    val dangerous: Boolean,
    val shouldClosePage: Boolean,
    val suitableForEnvironmentView: Boolean,
    private val onError: (Throwable) -> Unit = {},
) {

    companion object {
        /**
         * Creates a model of the given [action].
         */
        fun fromActionDescription(
            action: ActionDescription,
            i18n: I18n
        ): ActionModel {
            // Runnable descriptions carry their own flags, so each is copied; the builtin id is
            // set only when the action is also a BuiltinActionDescription.
            return if (action is RunnableActionDescription) {
                ActionModel(
                    (action as? BuiltinActionDescription)?.id,
                    action.label.localize(i18n),
                    action,
                    parentDuplicate = action.isParentDuplicate,
                    enabled = action.isEnabled,
                    dangerous = action.isDangerous,
                    shouldClosePage = action.shouldClosePage,
                    suitableForEnvironmentView = action.isSuitableForEnvironmentView
                )
            } else {
                // Non-runnable actions such as delimiters get defaults: enabled, suitable for the
                // environment view, not dangerous, no page closing.
                ActionModel(
                    (action as? BuiltinActionDescription)?.id,
                    action.label.localize(i18n),
                    action,
                    parentDuplicate = false,
                    enabled = true,
                    dangerous = false,
                    shouldClosePage = false,
                    suitableForEnvironmentView = true
                )
            }
        }
    }

    val delimiter = action is ActionDelimiter

    val toggle: MutableStateFlow<Boolean>? = if (action is ToggleAction) action.state else null

    // Read-only means neither a delimiter nor runnable, so the entry can only be shown.
    val readOnly = !delimiter && action !is RunnableActionDescription

    // Null unless the action is runnable and has an icon, which is wrapped in a DataUri.
    val icon = (action as? RunnableActionDescription)?.icon?.let { DataUri(it) }

    fun run(): Boolean {
        if (action !is RunnableActionDescription) {
            return false
        }

        // isEnabled is checked first, so validate() never runs on a disabled action; false tells
        // the caller nothing ran.
        return if (action.isEnabled && action.validate()) {
            action.run()
            true
        } else {
            false
        }
    }
}
