/*
 * Configures a JsonBuilder so that properties equal to their defaults are still encoded.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

object JsonEncodingConfig : (JsonBuilder) -> Unit {
  override fun invoke(jsonBuilder: JsonBuilder) {
    jsonBuilder.encodeDefaults = true
  }
}
