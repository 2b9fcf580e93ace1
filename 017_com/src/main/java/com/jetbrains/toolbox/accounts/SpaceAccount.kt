/*
 * Wraps a SpaceAccountInfo as an Account that is always active, takes its id from that info and
 * keeps the given provider.
 */
package com.jetbrains.toolbox.accounts

class SpaceAccount(override val userInfo: SpaceAccountInfo, provider: AccountProvider<SpaceAccount>) : Account {

    override val active: Boolean
        get() = true
    override val id: String
        get() = userInfo.id

    override val provider: AccountProvider<SpaceAccount> = provider
}
