/*
 * Marketplace exception that signals a cancelled plugin download, carrying both a plain message
 * and a localizable one.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/** Thrown when a plugin download is cancelled. */
class PluginDownloadCanceledException(
  message: String = "Plugin download was cancelled",
  cause: Throwable? = null,
) : MarketplaceException(message, cause) {
  /**
   * The localizable text stays the same even when a custom message is passed to the constructor.
   */
  override val localizableMessage: LocalizableString = trl("Plugin download was cancelled")
}
