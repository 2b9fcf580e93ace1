/*
 * Describes an account by its id, owning provider, active flag and user info.
 */
package com.jetbrains.toolbox.accounts

interface Account {
    val id: String
    val provider: AccountProvider<Account>
    val active: Boolean
    val userInfo: UserInfo
}
