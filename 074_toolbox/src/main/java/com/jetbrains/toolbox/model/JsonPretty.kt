package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

/** JSON builder settings: skips defaults, lenient, ignores unknown keys, pretty-printed output. */
internal object JsonPretty : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) = configure(builder)

  fun configure(builder: JsonBuilder) {
    builder.encodeDefaults = false
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
    builder.prettyPrint = true
  }
}
