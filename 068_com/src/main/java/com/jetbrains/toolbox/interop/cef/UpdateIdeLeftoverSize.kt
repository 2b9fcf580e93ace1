/*
 * Delegates the IDE leftover size update to the application disk usage object, giving it the whole
 * application model and the OS integration manager.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.OSIntegrationManager

internal suspend fun updateIdeLeftoverSize(
  applicationDiskUsage: ApplicationDiskUsageImpl,
  applicationManagerModel: ApplicationManagerModel,
  osIntegrationManager: OSIntegrationManager
) {
  applicationDiskUsage.updateIDELeftoverSize(applicationManagerModel, osIntegrationManager)
}
