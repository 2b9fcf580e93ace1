/*
 * Serializable pair of JsonObject values that also extends ConfigReader.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.e.JsonObject

@Serializable
data class JsonObjectPair(val first: JsonObject, val second: JsonObject) : ConfigReader()
