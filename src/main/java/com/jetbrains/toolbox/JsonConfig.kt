/*
 * JSON builder setup that makes serialization write properties even when they hold default values.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlinx.serialization.json.JsonBuilder

object JsonConfig : Function1<JsonBuilder, Unit> {
  override fun invoke(builder: JsonBuilder) {
    builder.encodeDefaults = true
  }
}
