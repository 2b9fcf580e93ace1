/*
 * Serializable data class holding a project's id, name and repositories.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProject(val id: String, val name: String, val repos: List<SpaceRepo>)
