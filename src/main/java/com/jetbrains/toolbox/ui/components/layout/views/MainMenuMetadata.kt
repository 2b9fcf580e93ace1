package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

/**
 * This class serves as container of some additional app-specific data for the main menu.
 */
data class MainMenuMetadata(
  val appUpdates: SelfUpdateViewState,
  val overriddenAuthNotification: Boolean,
  val browserLogin: Boolean,
  val isCheckingForUpdate: Boolean = false,
)
