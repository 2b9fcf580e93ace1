package com.jetbrains.app.daemon.shared

/**
 * What a status request to the daemon found: an answer, an error answer, or nothing listening.
 */
enum class StatusCheck {
  OK,
  ERROR,
  NO_RESPONSE,
}
