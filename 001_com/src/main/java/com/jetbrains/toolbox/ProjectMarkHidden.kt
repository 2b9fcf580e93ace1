/*
 * Serializable message named "projects:markHidden" that carries a project id and a hidden flag.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projects:markHidden")
class ProjectMarkHidden(
    val projectId: String,
    val isHidden: Boolean
) : SerializableBase()
