package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A marketplace failure (written from its subclasses and the plugin manager, which shows [localizableMessage]).
 */
abstract class MarketplaceException(message: String, cause: Throwable? = null) : Exception(message, cause) {
  abstract val localizableMessage: LocalizableString
}
