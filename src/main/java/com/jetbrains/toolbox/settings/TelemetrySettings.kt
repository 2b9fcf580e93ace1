package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where traces are sent over OTLP/HTTP; null sends none. */
@Serializable
data class TelemetrySettings(
  @SerialName("otlp_http_endpoint")
  val otlpHttpEndpoint: String? = null,
)
