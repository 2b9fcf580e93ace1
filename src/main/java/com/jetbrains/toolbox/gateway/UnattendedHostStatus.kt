package com.jetbrains.toolbox.gateway

/**
 * The status a remote IDE backend reports about itself: its process, versions, whether it runs
 * unattended or hangs, and the links to join it.
 */
data class UnattendedHostStatus(
  val appPid: Long,
  val appVersion: String,
  val runtimeVersion: String,
  val unattendedMode: Boolean,
  val backendUnresponsive: Boolean,
  val modalDialogIsOpened: Boolean,
  val idePath: String,
  val joinLink: String?,
  val httpLink: String?,
  val gatewayLink: String?,
)
