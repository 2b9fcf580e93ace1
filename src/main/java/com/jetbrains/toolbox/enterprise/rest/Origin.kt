package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * Where a plugin the server reports came from; a value this build does not know reads as [UNKNOWN]
 * (the settings decoder coerces unknown values to the property's default).
 */
@Serializable
enum class Origin {
  UNKNOWN,
}
