package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/** How long an in-app notification (snackbar) stays shown. */
@Serializable
enum class InAppNotificationDuration {
  Short,
  Long,
  Indefinite,
}
