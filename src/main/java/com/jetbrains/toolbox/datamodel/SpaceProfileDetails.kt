package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The signed-in user's profile as the organization's server answers it: the user name and the
 * first and last name.
 */
@Serializable
data class SpaceProfileDetails(val username: String, val name: Name) {
    @Serializable
    data class Name(val firstName: String, val lastName: String)
}
