/*
 * Serializable record of a project's id, name, description and repositories.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/**
 * Encoded keys match the property names.
 */
@Serializable
data class SpaceProject(val id: String, val name: String, val description: String, val repos: List<SpaceRepo>)
