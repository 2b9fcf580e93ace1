package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Once the window has been shown, tells the user of each tool whose enterprise installation waits for its user
 * agreement to be accepted, one at a time.
 */
fun eulaNotificationsWorker(
  coroutineScope: CoroutineScope,
  windowManager: WindowManager,
  enterpriseToolInstaller: EnterpriseToolInstaller,
  uiLicenseAgreementManager: UILicenseAgreementManager,
) {
  coroutineScope.launch {
    windowManager.windowState.first { it == WindowState.Shown }
    enterpriseToolInstaller.eventsFlow.collect(EulaNotificationCollector(coroutineScope, uiLicenseAgreementManager))
  }
}
