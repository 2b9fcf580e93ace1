package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * A project or repository, serialized polymorphically across its concrete kinds.
 */
@Serializable
sealed interface Project {
    /**
     * Empty, so extension functions can be declared on Project.Companion.
     */
    companion object
    object Factory

    val id: ProjectId

    val name: String

    val iconSet: IconSet
}
