package com.jetbrains.toolbox.api.core.os

import java.net.URL

/**
 * The desktop of the machine the host runs on.
 */
interface LocalDesktopManager {
  /**
   * Opens [url] in the user's browser.
   */
  fun openUrl(url: URL)
}
