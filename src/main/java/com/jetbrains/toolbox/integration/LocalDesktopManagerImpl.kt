package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import java.net.URL

/** The plugin API's desktop access, answered by the OS integration of this machine. */
class LocalDesktopManagerImpl(private val osIntegrationManager: OSIntegrationManager) : LocalDesktopManager {
  override fun openUrl(url: URL) {
    osIntegrationManager.openUrl(url.toString())
  }
}
