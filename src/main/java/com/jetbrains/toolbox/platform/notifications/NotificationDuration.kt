package com.jetbrains.toolbox.platform.notifications

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * How long a notification stays on screen before it moves to the notification center; an
 * indefinite one stays until the user closes it. The lengths are those of the Compose snackbar's
 * short and long durations.
 */
enum class NotificationDuration(val duration: Duration?) {
  Short(4.seconds),
  Medium(10.seconds),
  Indefinite(null),
}
