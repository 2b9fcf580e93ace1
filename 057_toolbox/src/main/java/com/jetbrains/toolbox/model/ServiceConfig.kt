/*
 * Holds a mutable, serializable service setup: proxy mode, address parts and options, disabled by
 * default.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The url property reads and writes the serialized key config_url; absent keys decode to these
 * defaults.
 */
@Serializable
data class ServiceConfig(
  var mode: ProxyMode = ProxyMode.DISABLED,
  @SerialName("config_url")
  var url: String = "",
  var host: String = "",
  var path: String = "",
  var options: ServiceOptions = ServiceOptions(),
)
