package com.jetbrains.app.daemon.shared.updates

import kotlinx.serialization.Serializable

/** The update service's answer: whether a newer build of the application exists, and which. */
@Serializable
data class UpdateCheckResponse(
  val updateAvailable: Boolean,
  val version: String? = null,
  val downloadUrl: String? = null,
)
