/*
 * Maps an account to its id, for use as a selector function.
 */
package com.jetbrains.toolbox.accounts

internal object AccountIdSelector : (JetBrainsAccount) -> CharSequence {
    override fun invoke(account: JetBrainsAccount): CharSequence = account.id

}
