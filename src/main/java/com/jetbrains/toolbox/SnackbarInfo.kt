package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.serialization.Serializable

@Serializable
data class SnackbarInfo(
  val header: String, // could be the Snackbar's message or the attention title
  val body: String, // short body text or empty
  val actionLabel: String? = null, // null if the Action Button is hidden
  val dismissLabel: String? = null, // null if the Dismiss Button is hidden
  /**
   * If true, this notification competes with other notifications for being displayed.
   * If false (default), this notification is shown independent of everything else.
   */
  val competing: Boolean = false,
  val notificationType: FusEnums.NotificationType? = null,
  val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
  /**
   * Used to distinguish competing notifications.
   */
  val id: String,
) {
  /**
   * The !! makes construction throw a NullPointerException whenever joining header and body yields
   * null.
   */
  val legacyMessage: String = Strings(header, body).join()!!
  /**
   * Unlike legacyMessage, this stays nullable, so whatever join returns for the two labels is kept
   * as is.
   */
  val legacyActionLabel: String? = Strings(actionLabel, dismissLabel).join()
}
