/*
 * Does the same as jbaOpenLogin: it asks the account provider to initiate login and opens the
 * returned URL.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.OSIntegrationManager

suspend fun jbaOpenLoginFromConfirmation(osIntegrationManager: OSIntegrationManager, jba: JetBrainsAccountProvider) {
    osIntegrationManager.openUrl(jba.initiateLogin())
}
