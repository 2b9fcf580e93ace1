/*
 * Turns an enterprise invitation link into a candidate machine config for the user to accept. The
 * link's config URL is downloaded and parsed, then the config is fetched again from the server it
 * names, and the result is offered only if both copies agree on server URL and trust store.
 * Control runs from handle through handleMachineConfigUrl and readAndValidate into read and
 * readWithCertificatesValidation, with failures logged, notified and turned into null. Modal UI
 * changes go through uiGlobalState.updateState and replace only the Normal state, leaving any
 * other open modal as it is; done later returns the candidate states to Normal.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.UntrustedCertificateHandler

import java.net.URI

import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

class EnterpriseInvitationManagerImpl(
  private val downloadManager: DownloadManager,
  private val enterpriseConfig: EnterpriseConfigManager,
  private val notifications: Notifications,
  internal val untrustedCertificateHandler: UntrustedCertificateHandler,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManager,
  private val i18n: I18n
) : EnterpriseInvitationManager {

  override fun canHandle(uri: URI): Boolean {
    // Only the host and path prefix are checked, so a URI with host "toolbox" and path
    // "/enterprise/config" is accepted whatever its scheme.
    return uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")
  }

  override suspend fun handle(uri: URI) {
    val existingConfig = enterpriseConfig.config.value
    // An already installed config blocks joining another organization; the snackbar names the
    // current company.
    if (existingConfig != null) {
      uiGlobalState.showWindow()
      snackbarManager.showSnackbar(snackbarManager.enterpriseOrgJoinError(existingConfig.machineConfig.companyName))
      return
    }

    // A link without a "url" query parameter is ignored silently.
    val config = uri.parseQuery()["url"] ?: return
    val requireProxyConfig = uri.parseQuery()["proxy-required"] ?: "false"

    // Only the exact value "true" diverts to proxy settings; the config URL is carried in that
    // modal state instead of being downloaded now.
    if (requireProxyConfig == "true") {
      uiGlobalState.updateState { oldState ->
        when (oldState) {
          is UIModalState.Normal -> UIModalState.EnterpriseProxySettingsConfiguration(config)
          else -> oldState
        }
      }

      return
    }

    handleMachineConfigUrl(config)
  }

  override suspend fun handleMachineConfigUrl(machineConfigUrl: String) {
    // Null means the error was already logged or notified, so the UI is left unchanged.
    val solidEnterpriseConfig = readAndValidate(machineConfigUrl)
    if (solidEnterpriseConfig != null) {
      Logger.info("Asking user permission to accept the candidate user enterprise config")
      uiGlobalState.updateState { oldState ->
        when (oldState) {
          is UIModalState.Normal -> UIModalState.CandidateEnterpriseConfig(solidEnterpriseConfig)
          else -> oldState
        }
      }
    }
  }

  override suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    val initialConfig = readConfigAfterWaitingForCertificate(configURL) ?: return null
    val validatedConfig = readWithCertificatesValidation(initialConfig) ?: return null
    // Guards against a link-supplied config pointing at a server whose own config names a
    // different server or trust store; any mismatch rejects the request.
    if (validatedConfig.config.tbeServerUrl != initialConfig.config.tbeServerUrl
        || validatedConfig.config.httpsTrustStore != initialConfig.config.httpsTrustStore) {
      Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${validatedConfig.config}. Request is ignored" }
      notifications.showErrorMessage(i18n.tr(
        "Inconsistent {{ideServicesName}} login request, it cannot be accepted",
        "ideServicesName" to "JetBrains IDE Services"
      ))
      return null
    }

    return validatedConfig
  }

  /**
   * Reads the config; if that fails, waits up to 30 seconds for an untrusted certificate prompt and reads it once more.
   */
  private suspend fun readConfigAfterWaitingForCertificate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    // Prompts are enabled only for the first attempt, and the finally block turns them off again
    // whether read returns or throws.
    untrustedCertificateHandler.setCertificatePromptsEnabled(true)
    try {
      val res = read(configURL)
      if (res != null) {
        return res
      }
    }
    finally {
      untrustedCertificateHandler.setCertificatePromptsEnabled(false)
    }

    // After a failed first read, this waits until the pending prompt list becomes non-empty and
    // then reads once more; if no prompt appears within 30 seconds the result is null.
    return withTimeoutOrNull(30_000) {
      untrustedCertificateHandler.pendingUntrustedCertificatePrompts.dropWhile { it.isEmpty() }.first()
      read(configURL)
    }
  }

  internal suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    Logger.info("Processing the candidate solid enterprise config from url $configURL")

    val configURLAsURI = configURL.toUriOrNull()
    val configURLHost = configURLAsURI?.host
    if (configURLAsURI == null) {
      Logger.info("Can't download config from $configURL: not an URI")
      return null
    }
    else {
      val scheme = configURLAsURI.scheme
      // Plain http is accepted only for localhost.

      if (scheme == "http" && configURLHost != "localhost") {
        Logger.info("http:// URLs are unsupported, please use HTTPS")
        return null
      }
    }

    val session = downloadManager.createSession()

    // The download is capped at 1024 * 1024 bytes (1 MiB) with no checksum check.
    val (downloadResult, rawData) = session.getAsync(
      url = configURL,
      maxSize = 1024 * 1024,
      checksum = null
    )

    if (downloadResult is DownloadResult.Downloaded) {
      Logger.debug("Downloaded the candidate solid enterprise config from $configURL")

      try {
        // Any Throwable from parsing is caught; a successful result keeps the raw bytes alongside
        // the parsed config.
        val config = TbeMachineConfigFactory.fromConfigData(rawData)
        return ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
      }
      catch (t: Throwable) {
        Logger.error(t, "Unable to parse enterprise config from $configURL: ${t.message}")
        notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
        return null
      }
    }

    // Every result other than Downloaded ends here.
    Logger.warn("Unable to download enterprise config from $configURL: $downloadResult")
    notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
    return null
  }

  /**
   * The second fetch goes to the server named inside the config rather than the link's URL, so the
   * config must be confirmed by that server.
   */
  private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
    val machineConfig = suggestion.config
    val configURL = machineConfig.tbeServerUrl
    Logger.info("Validating server certificates for enterprise config from url $machineConfig")

    val session = downloadManager.createSession()
    val endpoint = configURL.trimEnd('/') + "/api/machine-config"

    val (downloadResult, rawData) = session.getAsync(
      url = endpoint,
      maxSize = 1024 * 1024,
      checksum = null
    )

    if (downloadResult is DownloadResult.Downloaded) {
      Logger.debug("Downloaded the candidate enterprise config from $machineConfig")

      try {
        val config = TbeMachineConfigFactory.fromConfigData(rawData)
        return ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
      }
      catch (t: Throwable) {
        Logger.error(t, "Unable to parse enterprise config from ${configURL}: ${t.message}")
        notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
        return null
      }
    }

    Logger.error("Unable to download JetBrains IDE Services config from the URL with service $configURL: $downloadResult")

    notifications.showErrorMessage(i18n.tr(
      "Cannot download the {{ideServicesName}} configuration from {{serverAddress}}",
      "ideServicesName" to "JetBrains IDE Services",
      "serverAddress" to machineConfig.tbeServerUrl
    ))
    return null
  }

  override fun done() {
    // Both candidate config variants close to Normal; any other modal state is kept.
    uiGlobalState.updateState { oldState ->
      when (oldState) {
        is UIModalState.CandidateEnterpriseConfig -> UIModalState.Normal
        is UIModalState.CandidateEnterpriseConfigAndCodeWithMeConnection -> UIModalState.Normal
        else -> oldState
      }
    }
  }
}
