package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Tells backend to recompute the list of visible projects.
 */
@Serializable
@SerialName("projects:refresh")
object RefreshProjectsRequest: SerializableBase()
