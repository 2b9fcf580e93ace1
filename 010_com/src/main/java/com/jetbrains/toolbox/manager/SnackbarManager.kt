/*
 * Builds the snackbar notifications the app shows and declares how they are shown and closed.
 * Implementers supply an I18n instance and the suspend show and close operations, while the
 * default methods each return a SnackbarInfo for one event. Most builders translate their title,
 * body and button labels through i18n, fill placeholders with caller data, and set a fus text
 * describing the event, sometimes with a notification type and duration. Callers build an info
 * here, then pass it to showSnackbar for a SnackbarResult or to closeSnackbar to remove it.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.network.CertificateTrustRequest
import name.kropp.kotlinx.gettext.I18n

interface SnackbarManager {
  /**
   * Read by the default builders that translate text, so it must be ready before any of them is
   * called.
   */
  val i18n : I18n

  /**
   * Suspends until the given info produces a SnackbarResult; the builders below only create infos,
   * so nothing is shown until this is called.
   */
  suspend fun showSnackbar(snackbarInfo: SnackbarInfo) : SnackbarResult

  suspend fun closeSnackbar(snackbarInfo: SnackbarInfo)

  /**
   * Simple in-app notification. [message] should be already translated.
   */
  fun inAppNotification(message : String): SnackbarInfo {
    // The message is used as is with an empty title, and fus appends " (in-app)", so "Saved" gives
    // "Saved (in-app)".
    return SnackbarInfo(
      title = "",
      body = message,
      snackbarDurationSetting = InAppNotificationDuration.Short,
      fus = "$message (in-app)"
    )
  }

  /**
   * The body fills {{proxyAddress}} with proxyUrl and fixes {{appName}} to "Toolbox App"; the fus
   * text also carries the raw URL.
   */
  fun editProxySettings(proxyUrl: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Edit Proxy Settings"),
      body = i18n.tr(
        "The proxy server {{proxyAddress}} requires authentication. "
        + "Enter your credentials to allow {{appName}} to connect through it.",
        "proxyAddress" to proxyUrl,
        "appName" to "Toolbox App"
      ),
      actionText = i18n.tr("Disable proxy"),
      helpText = i18n.tr("Change settings…"),
      isActionImportant = true,
      notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
      fus = "edit proxy $proxyUrl settings"
    )
  }

  /**
   * toolName fills {{appName}} in the body; the duration is Short and the only button is OK.
   */
  fun toolLogsNotFound(toolName: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Log Files Not Found"),
      body = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
      actionText = i18n.tr("OK"),
      snackbarDurationSetting = InAppNotificationDuration.Short,
      fus = "log files for $toolName not found"
    )
  }

  /**
   * toolName fills the placeholder in both title and body; the Long duration and
   * uninstall-feedback type mark it as a prompt.
   */
  fun uninstallFeedback(toolName: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName),
      body = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
      actionText = i18n.tr("Provide feedback…"),
      helpText = i18n.tr("No, thanks"),
      snackbarDurationSetting = InAppNotificationDuration.Long,
      notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
      fus = "$toolName is uninstalling"
    )
  }

  /**
   * Four certificate fields fill the body placeholders; Accept and Reject become the action and
   * help labels, and fus records the fingerprint.
   */
  fun untrustedCertificate(certInfo : CertificateTrustRequest): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Untrusted Certificate"),
      body = i18n.tr(
          "You're joining an organization in Toolbox Enterprise. "
          + "This organization uses self-signed HTTPs certificates. "
          + "Importing an unrecognized certificate can lead to security and usability issues. "
          + "We recommend accepting and importing the certificate only if you fully understand the potential risks involved.\n"
          + "Issued to: {{subjectName}}\n"
          + "Issued by: {{issuerName}}\n"
          + "Valid until: {{date}}\n"
          + "SHA256 Fingerprint: {{sha256Fingerprint}}",
        "subjectName" to certInfo.subject,
        "issuerName" to certInfo.issuer,
        "date" to certInfo.validTo,
        "sha256Fingerprint" to certInfo.sha256fingerprint
      ),
      actionText = i18n.tr("Accept"),
      helpText = i18n.tr("Reject"),
      notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
      fus = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
    )
  }

  /**
   * The error text goes into the body untranslated, and fus quotes it, so "timeout" gives
   * "'timeout' update error".
   */
  fun updateError(error: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Update Error"),
      body = error,
      actionText = i18n.tr("Try again"),
      helpText = i18n.tr("Cancel"),
      notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
      snackbarDurationSetting = InAppNotificationDuration.Long,
      fus = "'$error' update error"
    )
  }

  /**
   * Fixed translated texts with a single OK button and no caller input.
   */
  fun statisticsWasSent(): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Statistics"),
      body = i18n.tr("Statistics successfully submitted"),
      actionText = i18n.tr("OK"),
      fus = "statistics was sent"
    )
  }

  /**
   * The email fills {{email}} in the body and is also written into the fus text.
   */
  fun accountsRemoved(email: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Multiple Accounts Are No Longer Supported"),
      body = i18n.tr("Your current account is {{email}}. You have been logged out of all other accounts.", "email" to email),
      actionText = i18n.tr("OK"),
      helpText = i18n.tr("Learn more…"),
      fus = "removed all JBA except $email"
    )
  }

  /**
   * Labels here are not passed through i18n.
   */
  fun test(body: String, textOnly: Boolean): SnackbarInfo {
    // Text-only gives an empty title and no buttons; otherwise a fixed title with OK and Cancel
    // labels is added.
    return if (textOnly) {
      SnackbarInfo(
        title = "",
        body = body,
        fus = "test (text-only)"
      )
    }
    else {
      SnackbarInfo(
        title = "Snackbar Title",
        body = body,
        actionText = "OK",
        helpText = "Cancel",
        fus = "test"
      )
    }
  }

  fun exceptionOccurred(firstExceptionName: String?, count: Int): SnackbarInfo {
    val bodyText : String

    // Names the exception only for exactly one with a known name; count 1 with a null name falls
    // through to trn, which picks "Exception occurred", while count 3 gives "3 exceptions
    // occurred".
    if (count == 1 && firstExceptionName != null) {
      bodyText = i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
    } else {
      bodyText = i18n.trn("Exception occurred", "{{count}} exceptions occurred", count, "count" to count.toString())
    }

    return SnackbarInfo(
      title = i18n.tr("Internal Error"),
      body = bodyText,
      actionText = i18n.tr("Report to JetBrains"),
      helpText = i18n.tr("Clear all"),
      fus = "exception occurred"
    )
  }

  /**
   * trn chooses the form by count, so 1 gives "Error report submitted" and 4 gives "4 reports
   * submitted".
   */
  fun exceptionSubmitted(count: Int): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Thank you!"),
      body = i18n.trn("Error report submitted", "{{count}} reports submitted", count, "count" to count.toString()),
      actionText = i18n.tr("Open"),
      helpText = i18n.tr("Dismiss"),
      fus = "exception submitted"
    )
  }

  /**
   * buildNumber fills {{version}} and is repeated in fus; only a Dismiss help label is set.
   */
  fun cwmClientInstallation(buildNumber: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Joining Code With Me session"),
      body = i18n.tr("Starting JetBrains Client {{version}}", "version" to buildNumber),
      fus = "jbc installation $buildNumber",
      helpText = i18n.tr("Dismiss")
    )
  }
}
