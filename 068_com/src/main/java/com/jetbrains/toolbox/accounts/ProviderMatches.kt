/*
 * Predicate that tells whether a candidate provider equals the stored one, using ==.
 */
package com.jetbrains.toolbox.accounts

internal class ProviderMatches(
    private val provider: AccountProvider<out Account>,
) : (AccountProvider<out Account>) -> Boolean {
    override fun invoke(candidate: AccountProvider<out Account>): Boolean = candidate == provider
}
