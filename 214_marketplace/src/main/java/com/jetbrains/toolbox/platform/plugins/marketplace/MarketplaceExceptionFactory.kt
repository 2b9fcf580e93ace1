/*
 * Builds marketplace errors: each function wraps a message and an optional cause in one specific
 * subtype, but returns it typed as MarketplaceException so callers handle all of them through the
 * base type.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

object MarketplaceExceptionFactory {
  fun createNetworkException(
    detailedMessage: String,
    cause: Throwable? = null,
  ): MarketplaceException = MarketplaceNetworkException(detailedMessage, cause)

  /**
   * Only this factory has a default message, so callers may omit it for a cancelled download.
   */
  fun createDownloadCancelledException(
    detailedMessage: String = "Plugin download was cancelled",
    cause: Throwable? = null,
  ): MarketplaceException = PluginDownloadCanceledException(detailedMessage, cause)

  fun createDownloadFailedException(
    detailedMessage: String,
    cause: Throwable? = null,
  ): MarketplaceException = PluginDownloadFailedException(detailedMessage, cause)

  fun createSignatureException(
    detailedMessage: String,
    cause: Throwable? = null,
  ): MarketplaceException = PluginSignatureVerificationException(detailedMessage, cause)

  fun createPluginNotFoundException(
    detailedMessage: String,
    cause: Throwable? = null,
  ): MarketplaceException = PluginNotFoundException(detailedMessage, cause)
}
