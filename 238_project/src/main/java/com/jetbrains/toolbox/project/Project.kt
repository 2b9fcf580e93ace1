/*
 * Sealed, serializable contract giving every project an id, a name and an icon set.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface Project {
    object Factory

    val id: ProjectId

    val name: String

    val iconSet: IconSet
}
