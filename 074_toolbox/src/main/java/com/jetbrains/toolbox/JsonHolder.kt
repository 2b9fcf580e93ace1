/*
 * Holds one shared Json instance with default settings, seen from Java through the JsonHolder
 * class.
 */
@file:JvmName("JsonHolder")

package com.jetbrains.toolbox

import kotlinx.serialization.json.Json

public val json: Json = Json {
}
