package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/**
 * The user representation: a JetBrains, Space or Toolbox Enterprise account.
 */
@Serializable
sealed class UserInfo {
    abstract val id: String
    abstract val fullName: String
    abstract val refreshExpiresIn: Long?
    abstract val lastRefreshedAt: Long?
    abstract val tokenExpired: Boolean

    companion object {
        @JvmStatic
        var scratchStrings: Array<String?>? = arrayOfNulls(4)
    }
}
