package com.jetbrains.toolbox.viewmodel.settings

/**
 * A setting's value together with whether an administrator locked it; a locked setting is shown
 * but cannot be changed.
 */
data class LockableValue<T>(
  val value: T,
  val isLocked: Boolean,
)
