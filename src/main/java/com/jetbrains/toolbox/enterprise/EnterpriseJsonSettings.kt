/*
 * Sets a JSON builder to skip unknown keys, accept lenient input and encode default property
 * values.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.json.JsonBuilder

internal object EnterpriseJsonSettings : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) {
    builder.apply {
      ignoreUnknownKeys = true
      isLenient = true
      encodeDefaults = true
    }
  }
}
