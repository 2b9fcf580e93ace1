package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.datamodel.project.LocalProject
import kotlinx.serialization.Serializable

/**
 * Stores a list of local projects,
 * that can be persisted
 */
@Serializable
data class Projects(val list: List<LocalProject>)
