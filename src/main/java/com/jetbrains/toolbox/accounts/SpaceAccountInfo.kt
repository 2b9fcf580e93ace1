/*
 * Holds the name, username, picture link, instance address and token refresh state of a Space
 * account, and exposes them through the shared UserInfo id and full-name properties.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically as a UserInfo, the record is tagged "space-account".
 */
@Serializable
@SerialName("space-account")
data class SpaceAccountInfo(
    val firstName: String,
    val lastName: String,
    val username: String,
    val userpicUrl: String? = null,
    val instanceUrl: String,
    override val tokenExpired: Boolean = false,
    override val lastRefreshedAt: Long?,
    override val refreshExpiresIn: Long?
) : UserInfo() {
    /**
     * The username doubles as the account id.
     */
    override val id: String
        get() = username

    /**
     * Joins the names with one space, so "Ann" and "Lee" give "Ann Lee".
     */
    override val fullName: String
        get() = "$firstName $lastName"

    fun domainName(): String = instanceUrl.substringAfter("").substringBeforeLast("")
}
