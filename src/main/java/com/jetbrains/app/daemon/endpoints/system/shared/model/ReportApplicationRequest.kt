package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** The application that talks to the daemon: its executable, and the process reporting it. */
@Serializable
data class ReportApplicationRequest(
  val executable: String,
  val pid: Long,
)
