/*
 * Adapts account info to the Account interface, reading the id and active status from it on each
 * access.
 */
package com.jetbrains.toolbox.accounts

/**
 * [Account] backed by a [JetBrainsAccountInfo].
 */
class JetBrainsAccount(override val userInfo: JetBrainsAccountInfo,
                       override val provider: AccountProvider<JetBrainsAccount>
) : Account {
    override val id: String
        get() = userInfo.id
    /**
     * True only while the token has not expired.
     */
    override val active: Boolean
        get() = !userInfo.tokenExpired

}
