/*
 * Serializable record of build and version; heartbeatMillis is 10000 when absent from decoded
 * input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotification(
  val build: String,
  val version: String,
  val heartbeatMillis: Long = 10000
)
