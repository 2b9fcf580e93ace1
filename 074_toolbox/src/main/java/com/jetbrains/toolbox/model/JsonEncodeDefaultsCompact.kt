package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

/** JSON builder settings: encodes defaults, lenient, ignores unknown keys, compact output. */
internal object JsonEncodeDefaultsCompact : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) = configure(builder)

  fun configure(builder: JsonBuilder) {
    builder.encodeDefaults = true
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
    builder.prettyPrint = false
  }
}
