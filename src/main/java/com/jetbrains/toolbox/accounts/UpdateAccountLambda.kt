/*
 * Predicate matching an account whose id equals the stored id.
 */
package com.jetbrains.toolbox.accounts

internal class UpdateAccountLambda(private val id: String) {
    public operator fun invoke(account: Account): Boolean = account.id == id
}
