/*
 * Serializable network settings; the timeout is stored under the key download_timeout.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so serialized input may omit either one.
 */
@Serializable
data class NetworkSettings(
  @SerialName("download_timeout")
  var timeout: Long = 0L,
  var keystore: KeystoreSettings? = null
)
