package com.jetbrains.toolbox.api.ui.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * An entry of an action menu. One that is not runnable is shown as a plain label.
 */
interface ActionDescription {
  val label: LocalizableString
}

/**
 * An action the user can run.
 */
interface RunnableActionDescription : ActionDescription {
  /**
   * Whether the action can be run now; a disabled one is shown greyed out.
   */
  val isEnabled: Boolean
    get() = true

  /**
   * Whether the action destroys something, so it is shown as a warning.
   */
  val isDangerous: Boolean
    get() = false

  /**
   * Whether the page the action was run from closes after it.
   */
  val shouldClosePage: Boolean
    get() = true

  /**
   * Whether the action is also offered on the environment's own page.
   */
  val isSuitableForEnvironmentView: Boolean
    get() = true

  /**
   * Whether the action repeats one its parent menu already offers.
   */
  val isParentDuplicate: Boolean
    get() = false

  /**
   * An icon shown beside the label, as a data URI, or null.
   */
  val icon: String?
    get() = null

  /**
   * Checked right before [run]; false keeps the action from running.
   */
  fun validate(): Boolean = true

  fun run()
}

/**
 * A separator between groups of actions; its label is not shown.
 */
interface ActionDelimiter : ActionDescription
