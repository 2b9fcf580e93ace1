package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value="toolbox-enterprise")
data class ToolboxEnterpriseAccountInfo(
    override val id: String,
    val email: String? = null,
    val username: String,
    override val tokenExpired: Boolean = false,
    override val lastRefreshedAt: Long? = null,
    override val refreshExpiresIn: Long? = null,
): UserInfo() {
    // Serialized only when it differs from the username it defaults to.
    override val fullName: String = username
}
