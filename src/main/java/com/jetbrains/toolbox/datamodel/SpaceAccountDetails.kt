/*
 * Serializable record holding an account's username, avatar string and ProfileName name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class SpaceAccountDetails(val username: String, val smallAvatar: String, val name: ProfileName)
