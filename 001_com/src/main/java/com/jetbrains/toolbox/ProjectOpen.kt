/*
 * Serializable message named "projects:open" that carries a path and an arbitrary JSON descriptor
 * object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("projects:open")
class ProjectOpen(
    val path: String,
    val descriptor: JsonObject
) : SerializableBase()
