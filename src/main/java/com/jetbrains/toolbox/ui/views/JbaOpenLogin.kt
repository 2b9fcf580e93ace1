/*
 * Asks the account provider to initiate login, then opens the returned URL through the OS
 * integration manager.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.OSIntegrationManager

suspend fun jbaOpenLogin(osIntegrationManager: OSIntegrationManager, jba: JetBrainsAccountProvider) {
    osIntegrationManager.openUrl(jba.initiateLogin())
}
