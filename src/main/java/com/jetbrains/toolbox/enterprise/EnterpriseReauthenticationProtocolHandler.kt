/*
 * Handles the reauthentication URI by starting an enterprise login through the OS integration
 * manager. A login starts only when a machine config exists, the enterprise account is active but
 * expired, and no authentication is already in progress; otherwise the call returns without
 * effect.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

class EnterpriseReauthenticationProtocolHandler(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {
    override suspend fun canHandle(uri: URI): Boolean {
        // Host and path must match exactly; the scheme and any query are not checked.
        return uri.host == "toolbox" && uri.path == "/enterprise/reauthenticate"
    }

    override suspend fun handle(uri: URI) {
        // Login initiation needs the machine config, so without one nothing happens.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return
        val provider = accountManager.enterprise
        val activeAccount = provider.activeAccount.value ?: return
        if (!activeAccount.expired) {
            return
        }
        // A non-null auth state marks a login already underway, so a second one is not started.
        if (provider.authState.value != null) {
            Logger.info("There is already an ongoing authentication process")
            return
        }
        Logger.info("Initiating authentication process")
        osIntegrationManager.openUrl(provider.initiateLogin(machineConfig))
    }
}
