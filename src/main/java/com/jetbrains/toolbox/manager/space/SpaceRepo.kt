/*
 * Holds one repository's id, name, description and state as strings, serializable through
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepo(
    val id: String,
    val name: String,
    val description: String,
    val state: String
)
