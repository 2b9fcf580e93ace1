/*
 * Serializable sealed project type exposing an id, name and icons.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface Project {
    val id: String
    val name: String
    val iconSet: IconSet

    object Factory
}
