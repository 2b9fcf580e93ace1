package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

/** JSON builder settings: skips defaults, lenient, ignores unknown keys, compact output. */
internal object JsonCompact : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) = configure(builder)

  fun configure(builder: JsonBuilder) {
    builder.encodeDefaults = false
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
    builder.prettyPrint = false
  }
}
