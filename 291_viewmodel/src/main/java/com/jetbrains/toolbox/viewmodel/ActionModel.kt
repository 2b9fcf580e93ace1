/*
 * Turns an ActionDescription into a UI-facing model. The factory either copies the flags of a
 * runnable description or fills fixed defaults for any other kind. The derived properties
 * (delimiter, toggle, readOnly, icon) are computed once from the wrapped description when the
 * model is built. run() goes back to the live description, so the result depends on its state at
 * call time rather than on the captured flags.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.ui.ToggleAction
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.mime.DataUri

data class ActionModel(val builtinActionId: BuiltinActionId?,
                       val text: LocalizableString,
                       private val action: ActionDescription,
                       val parentDuplicate: Boolean,
                       val enabled: Boolean,
                       val dangerous: Boolean,
                       val shouldClosePage: Boolean,
                       val suitableForEnvironmentView: Boolean,
                       private val onError: (Throwable) -> Unit = {}) {

  val delimiter = action is ActionDelimiter

  // Null unless the action is a ToggleAction; otherwise it holds that action's current state.
  val toggle = (action as? ToggleAction)?.state

  // True for any description that is neither a delimiter nor runnable; a delimiter is never
  // read-only.
  val readOnly = !delimiter && action !is RunnableActionDescription

  // Null when the action is not runnable or has no icon.
  val icon = (action as? RunnableActionDescription)?.icon?.let { DataUri(it) }

  // Returns true only after the action actually ran. It reads isEnabled from the description at
  // call time, not the enabled value captured at construction.
  fun run(): Boolean {
    action.let {
      if (it is RunnableActionDescription) {
        if (!it.isEnabled) {
          return false
        }
        // A false validate() result skips run() and reports false.
        if (it.validate()) {
          it.run()
          return true
        }
        else {
          return false
        }
      }
      return false
    }
  }

  companion object {
    fun fromActionDescription(action: ActionDescription, i18n: I18n) = when (action) {
      is RunnableActionDescription -> {
        val builtinId = (action as? BuiltinActionDescription)?.id
        ActionModel(builtinId, action.label, action,
                    parentDuplicate = action.isParentDuplicate,
                    enabled = action.isEnabled,
                    dangerous = action.isDangerous,
                    shouldClosePage = action.shouldClosePage,
                    suitableForEnvironmentView = action.isSuitableForEnvironmentView)
      }
      else -> {
        // For a non-runnable description, such as a delimiter, these fixed values apply: enabled,
        // not dangerous, keeps the page open, shown in the environment view.
        val builtinId = (action as? BuiltinActionDescription)?.id
        ActionModel(builtinId, action.label,
                    action, parentDuplicate = false, enabled = true, dangerous = false,
                    shouldClosePage = false, suitableForEnvironmentView = true)
      }
    }
  }
}
