/*
 * Delegates to the handler to refresh enterprise VM options for all tools.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler

internal suspend fun updateEnterpriseVmOptions(handler: EnterpriseApplicationHandler) {
    handler.updateEnterpriseVmOptionsForAllTools()
}
