package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import name.kropp.kotlinx.gettext.I18n

/**
 * The builder methods below only create SnackbarInfo values; nothing appears until one is passed
 * to showSnackbar.
 */
interface SnackbarManager {
    val i18n: I18n

    /**
     * Displays the specified [snackbarInfo] to the user and waits until the user interacts with it.
     */
    suspend fun showSnackbar(snackbarInfo: SnackbarInfo): SnackbarResult

    /**
     * Closes the shown [snackbarInfo] from [showSnackbar].
     */
    suspend fun closeSnackbar(snackbarInfo: SnackbarInfo)

    /**
     * The title is empty and id repeats the message with a suffix, e.g. "Saved" gives "Saved
     * (in-app)".
     */
    fun inAppNotification(message: String) = SnackbarInfo(header = "", body = message, duration = InAppNotificationDuration.Short, id = "$message (in-app)")

    /**
     * competing is set, and proxyUrl goes into both the body and id; the appName is fixed
     * rather than passed in.
     */
    fun editProxySettings(proxyUrl: String) = SnackbarInfo(
        header = i18n.tr("Edit Proxy Settings"),
        body = i18n.tr("The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.", "proxyAddress" to proxyUrl, "appName" to "Toolbox App"),
        actionLabel = i18n.tr("Disable proxy"),
        dismissLabel = i18n.tr("Change settings…"),
        competing = true,
        notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
        id = "edit proxy $proxyUrl settings"
    )

    fun toolLogsNotFound(toolName: String) = SnackbarInfo(
        header = i18n.tr("Log Files Not Found"),
        body = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
        actionLabel = i18n.tr("OK"),
        duration = InAppNotificationDuration.Short,
        id = "log files for $toolName not found"
    )

    fun failedToCollectLogs() = SnackbarInfo(
        header = i18n.tr("Failed to Collect Logs"),
        body = i18n.tr("Failed to collect the log files"),
        actionLabel = i18n.tr("OK"),
        duration = InAppNotificationDuration.Short,
        id = "failed to collect logs"
    )

    fun uninstallFeedback(toolName: String) = SnackbarInfo(
        header = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName),
        body = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
        actionLabel = i18n.tr("Provide feedback…"),
        dismissLabel = i18n.tr("No, thanks"),
        duration = InAppNotificationDuration.Long,
        notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
        id = "$toolName is uninstalling"
    )

    /**
     * The fingerprint appears in both the body and id, so the text shown and the id name
     * the same certificate.
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest) = SnackbarInfo(
        header = i18n.tr("Untrusted Certificate"),
        body = i18n.tr(
            "You are joining an organization in {{ideServicesName}}. This organization uses " +
                "self-signed HTTPS certificates. Importing an unrecognized certificate can lead " +
                "to security and usability issues. We recommend accepting and importing the " +
                "certificate only if you fully understand the potential risks involved.\n" +
                "Issued to: {{subjectName}}\nIssued by: {{issuerName}}\nValid until: {{date}}\nSHA256 Fingerprint: {{sha256Fingerprint}}",
            "ideServicesName" to "JetBrains IDE Services",
            "subjectName" to certInfo.subject,
            "issuerName" to certInfo.issuer,
            "date" to certInfo.validTo,
            "sha256Fingerprint" to certInfo.sha256fingerprint
        ),
        actionLabel = i18n.tr("Accept"),
        dismissLabel = i18n.tr("Reject"),
        notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
        id = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
    )

    /**
     * error is used as the body untranslated, exactly as given; id wraps it in quotes, e.g.
     * "timeout" gives "'timeout' update error".
     */
    fun updateError(error: String) = SnackbarInfo(
        header = i18n.tr("Update Error"),
        body = error,
        actionLabel = i18n.tr("Try again"),
        dismissLabel = i18n.tr("Cancel"),
        notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
        duration = InAppNotificationDuration.Long,
        id = "'$error' update error"
    )

    /** [message] is already translated and becomes the body. */
    fun installationError(message: String) = SnackbarInfo(
        header = i18n.tr("Installation Error"),
        body = message,
        actionLabel = i18n.tr("OK"),
        id = "installation error: $message"
    )

    /** [message] is already translated (or the error's own text) and becomes the body. */
    fun environmentError(message: String) = SnackbarInfo(
        header = i18n.tr("Environment Error"),
        body = message,
        actionLabel = i18n.tr("OK"),
        id = "environment error: $message"
    )

    /** Shown when the Toolbox Agent of [build] can't be downloaded. */
    suspend fun toolboxAgentBuildUnavailable(build: String) {
        showSnackbar(SnackbarInfo(
            header = i18n.tr("Toolbox Agent Not Available"),
            body = i18n.tr("Toolbox Agent {{build}} is not available for download", "build" to build),
            actionLabel = i18n.tr("OK"),
            id = "toolbox agent $build not available"
        ))
    }

    /** Shown when the remote IDE [toolName], launched for [projectPath] (if any), shows no process in time. */
    suspend fun remoteIdeFailedToStart(toolName: String, projectPath: String?) {
        showSnackbar(SnackbarInfo(
            header = i18n.tr("Remote IDE Failed to Start"),
            body = if (projectPath == null) i18n.tr("{{appName}} did not start on the remote host", "appName" to toolName)
            else i18n.tr("{{appName}} did not start on the remote host for {{projectPath}}", "appName" to toolName, "projectPath" to projectPath),
            actionLabel = i18n.tr("OK"),
            id = "remote $toolName failed to start for $projectPath"
        ))
    }

    fun environmentNotAvailable(environmentId: String) = SnackbarInfo(
        header = i18n.tr("Environment Not Available"),
        body = i18n.tr("The environment {{environmentId}} is not available", "environmentId" to environmentId),
        actionLabel = i18n.tr("OK"),
        id = "environment $environmentId not available"
    )

    /** [message] is already translated and becomes the body. */
    fun feedjetError(message: String) = SnackbarInfo(
        header = i18n.tr("Feedjet Error"),
        body = message,
        actionLabel = i18n.tr("OK"),
        id = "feedjet error: $message"
    )

    fun statisticsWasSent() = SnackbarInfo(
        header = i18n.tr("Statistics"),
        body = i18n.tr("Statistics successfully submitted"),
        actionLabel = i18n.tr("OK"),
        id = "statistics was sent"
    )

    fun accountsRemoved(email: String) = SnackbarInfo(
        header = i18n.tr("Multiple Accounts Are No Longer Supported"),
        body = i18n.tr("Your current account is {{email}}. You have been logged out of all other accounts.", "email" to email),
        actionLabel = i18n.tr("OK"),
        dismissLabel = i18n.tr("Learn more…"),
        id = "removed all JBA except $email"
    )

    /**
     * The text-only variant has an empty title and no action texts; none of these strings go
     * through i18n.
     */
    fun test(body: String, textOnly: Boolean) = if (textOnly) SnackbarInfo(
        header = "",
        body = body,
        id = "test (text-only)"
    ) else SnackbarInfo(
        header = "Snackbar Title",
        body = body,
        actionLabel = "OK",
        dismissLabel = "Cancel",
        id = "test"
    )

    /**
     * The exception name is shown only when count is 1 and the name is non-null. Otherwise trn
     * picks the form by count, e.g. 3 gives "3 exceptions occurred", and a null name with count 1
     * gives "Exception occurred".
     */
    fun exceptionOccurred(firstExceptionName: String?, count: Int) = SnackbarInfo(
        header = i18n.tr("Internal Error"),
        body = if (count == 1 && firstExceptionName != null) {
            i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
        } else {
            i18n.trn(
                "Exception occurred",
                "{{count}} exceptions occurred",
                count,
                "count" to count.toString()
            )
        },
        actionLabel = i18n.tr("Report to JetBrains"),
        dismissLabel = i18n.tr("Clear all"),
        id = "exception occurred"
    )

    fun exceptionSubmitted(count: Int) = SnackbarInfo(
        header = i18n.tr("Thank you!"),
        body = i18n.trn(
            "Error report submitted",
            "{{count}} reports submitted",
            count,
            "count" to count.toString()
        ),
        actionLabel = i18n.tr("Open"),
        dismissLabel = i18n.tr("Dismiss"),
        id = "exception submitted"
    )

    /**
     * Title and body are passed by position, so stage is shown as the body; buildNumber appears
     * only in id.
     */
    fun cwmClientInstallation(stage: String, buildNumber: String) = SnackbarInfo(
        i18n.tr("Joining Code With Me session") ,
        stage,
        dismissLabel = i18n.tr("Dismiss"),
        id = "jbc installation $buildNumber"
    )

    /**
     * [message] is already translated and becomes the body; buildNumber appears only in id.
     */
    fun cwmClientInstallationError(message: String, buildNumber: BuildNumber) = SnackbarInfo(
        header = i18n.tr("Joining Code With Me session"),
        body = message,
        actionLabel = i18n.tr("OK"),
        id = "jbc installation error $buildNumber"
    )
}
