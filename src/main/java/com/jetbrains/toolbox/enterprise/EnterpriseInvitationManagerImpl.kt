/*
 * Turns an enterprise invitation link into a pending config prompt for the user. handle checks
 * that no config is active and takes the url query parameter. The URL then goes through
 * readAndValidate, which makes two downloads. The first fetches the linked config file, with
 * certificate prompts on for the first try. The second fetches the machine config from the server
 * that file names, and the two must agree. On success the UI modal state moves from Normal to
 * CandidateEnterpriseConfig, and done() moves it back.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Handles Toolbox Enterprise invitation URIs: downloads the machine config they point to,
 * validates it against the server it names and offers it to the user as a candidate config.
 *
 * Invitation URIs have the host `toolbox`, a path starting with `/enterprise/config`
 * and the query parameter `url`:
 * ```
 * <scheme>://toolbox/enterprise/config?url=xxx
 * ```
 *
 * where
 *
 * * `xxx` — URL of the config file
 *
 */
class EnterpriseInvitationManagerImpl(
    private val downloadManager: DownloadManager,
    private val enterpriseConfig: EnterpriseConfigManager,
    private val notifications: Notifications,
    internal val untrustedCertificateHandler: UntrustedCertificateHandler,
    private val uiGlobalState: UIGlobalState,
    private val i18n: I18n
) : EnterpriseInvitationManager {

    /**
     * Verifies if URI is an enterprise invitation
     *
     * @param uri URI received from the application
     * @return true if this invitation manager can open this URI
     */
    override suspend fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")
    }

    /**
     * Process given URI with enterprise config and ask the user to accept it
     */
    override suspend fun handle(uri: URI) {
        // An existing machine config blocks any new invitation; the user gets an error and nothing
        // is downloaded.
        if (enterpriseConfig.config.value != null) {
            notifications.showErrorMessage(i18n.tr("Toolbox Enterprise is already configured for your machine. Please exit the organization first"))
            return
        }

        // A link without a url parameter is dropped with no notification or log.
        val configURL = (uri.parseQuery())["url"] ?: return

        handleMachineConfigUrl(configURL)
    }

    /**
     * Unlike handle, this entry point does not check for an existing config. The modal state
     * stores the URL string, not the validated suggestion.
     */
    override suspend fun handleMachineConfigUrl(machineConfigUrl: String) {
        readAndValidate(machineConfigUrl)?.let {
            Logger.info("Asking user permission to accept the candidate user enterprise config")
            // compareAndSet succeeds only from Normal. If another modal is open, the validated
            // candidate is discarded without notice.
            uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.CandidateEnterpriseConfig(machineConfigUrl))
        }
    }

    override suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        // Failures inside read have already shown their own notification, so a null here just
        // stops.
        val initialConfig = readConfigAfterWaitingForCertificate(configURL) ?: return null
        // takeIf returns the server's copy, not the downloaded one, or null when the comparison
        // fails.
        return readWithCertificatesValidation(initialConfig)?.takeIf {
            // accept only if the server's own config matches the initial one
            val isSameConfigOnDifferentEndPoint =
                it.config.tbeServerUrl == initialConfig.config.tbeServerUrl &&
                        it.config.httpsTrustStore == initialConfig.config.httpsTrustStore

            // Only tbeServerUrl and httpsTrustStore are compared, so other fields of the two
            // configs may differ.
            if (isSameConfigOnDifferentEndPoint) {
                true
            } else {
                Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${it.config}. Request is ignored" }
                notifications.showErrorMessage(i18n.tr("Inconsistent Toolbox Enterprise login request, it cannot be accepted"))
                false
            }
        }
    }

    /**
     * Download the config JSON from the specified URL
     */
    private suspend fun readConfigAfterWaitingForCertificate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        var suggestion: ToolboxEnterpriseMachineConfigSuggestion? = null

        // Prompts are enabled only around the first attempt. The finally block turns them off even
        // if read throws or the coroutine is cancelled.
        untrustedCertificateHandler.setCertificatePromptsEnabled(true)
        try {
            suggestion = read(configURL)
        } finally {
            untrustedCertificateHandler.setCertificatePromptsEnabled(false)
        }

        // The retry runs with prompts already off and is cut off after 30000 ms, giving null on
        // timeout. When both attempts fail to download, the user sees two error notifications.
        return if (suggestion != null) {
            suggestion
        } else {
            // second attempt, limited to 30 seconds
            withTimeoutOrNull(30000) {
                read(configURL)
            }
        }
    }

    /**
     * Returns null for an unparsable URL, plain http to a host other than localhost, a failed
     * download or unparsable content. Only the last two notify the user.
     */
    internal suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        Logger.info("Processing the candidate solid enterprise config from url $configURL")

        val configURLAsURI = configURL.toUriOrNull()

        if (configURLAsURI == null) {
            Logger.info("Can't download config from $configURL: not an URI")
            return null
        }

        if (configURLAsURI.scheme == "http" && configURLAsURI.host != "localhost") {
            Logger.info("http:// URLs are unsupported, please use HTTPS")
            return null
        }

        val session = downloadManager.createSession()

        val (downloadResult, rawData) = session.getAsync(configURL, 1024 * 1024, null)

        return if (downloadResult is DownloadResult.Downloaded) {
            Logger.debug("Downloaded the candidate solid enterprise config from $configURL")
            try {
                // Any Throwable from parsing is caught, so a malformed file ends in a notification
                // and null rather than an exception to the caller.
                val config = TbeMachineConfigFactory.fromConfigData(rawData)
                ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
            } catch (t: Throwable) {
                Logger.error(t, "Unable to parse enterprise config from $configURL: ${t.message}")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                return null
            }
        } else {
            Logger.warn("Unable to download enterprise config from $configURL: $downloadResult")
            notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
            return null
        }
    }

    /**
     * Runs only after certificate prompts have been switched off, and it makes a single attempt
     * with no retry or timeout.
     */
    private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
        val tbeServiceConfig = suggestion.config
        Logger.info("Validating server certificates for enterprise config from url $tbeServiceConfig")

        val session = downloadManager.createSession()

        val (downloadResult, rawData) = session.getAsync("${tbeServiceConfig.tbeServerUrl.trimEnd('/')}/api/machine-config", 1024 * 1024, null)

        return if (downloadResult is DownloadResult.Downloaded) {
            Logger.debug("Downloaded the candidate enterprise config from $tbeServiceConfig")
            try {
                val config = TbeMachineConfigFactory.fromConfigData(rawData)
                ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
            } catch (t: Throwable) {
                Logger.error(t, "Unable to parse enterprise config from ${tbeServiceConfig.tbeServerUrl}: ${t.message}")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                return null
            }
        } else {
            Logger.error("Unable to download Toolbox Enterprise config from the URL with service ${tbeServiceConfig.tbeServerUrl}: $downloadResult")
            // Unlike a failure in read, this message names the server address taken from the first
            // config.
            notifications.showErrorMessage(i18n.tr("Cannot download the Toolbox Enterprise configuration from {{serverAddress}}",
                "serverAddress" to tbeServiceConfig.tbeServerUrl))
            return null
        }
    }

    override fun done() {
        // update applies the change atomically. Only a pending candidate prompt is cleared, and
        // any other modal state is left as it is.
        uiGlobalState.state.update {
            when (it) {
                is UIModalState.CandidateEnterpriseConfig -> UIModalState.Normal
                else -> it
            }
        }
    }
}
