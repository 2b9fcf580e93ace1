/*
 * Decides whether re-login is blocked: true only when an unauthorized state exists for the
 * configured server and blocking is not disabled.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigState

internal class OnboardingReLoginBlockChecker {
    suspend operator fun invoke(config: EnterpriseConfig?, entity: UnauthorizedConfigState?): Boolean {
        // With no config or no server URL there is nothing to block.
        val serverUrl = config?.machineConfig?.tbeServerUrl ?: return false

        // Block only when the unauthorized state belongs to the configured server
        if (entity != null) {
            return entity.serverUrl == serverUrl && !entity.disableBlockingAuthorization
        }

        return false
    }

}
