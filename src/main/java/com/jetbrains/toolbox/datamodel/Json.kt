package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json

/** The lenient JSON format of the data model; the same as the common package's. */
val jsonx: Json
  get() = com.jetbrains.toolbox.common.jsonx

/** [jsonx], pretty-printing. */
val jsonxPrettyPrinted: Json = Json(com.jetbrains.toolbox.common.jsonx) { prettyPrint = true }
