package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription

/**
 * Something that keeps the environment from being used now, shown over its contents with the
 * actions that resolve it.
 */
class EnvironmentIssue(
  val message: LocalizableString,
  val supportedActions: List<ActionDescription>,
  val isLoading: Boolean = false,
  val isError: Boolean = false,
)
