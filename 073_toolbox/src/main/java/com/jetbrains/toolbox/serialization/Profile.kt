package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable

/** Represents a user profile with personal information. */
@Serializable
data class Profile(
    /** The full name of user, nullable. */
    @SerialName("full_name") val fullName: String? = null,
    /** The login of user, nullable. */
    @SerialName("jba_login") val login: String? = null,
    val displayName: String? = null,
    /** The ID of user. */
    val accountId: String
)
