/*
 * Invocable that emits a LoggedOut event carrying the provider and account on the provider's
 * _authEvent flow. A null account emits nothing.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope

internal class LogoutLambda(private val account: Account?, private val accountProvider: AccountProviderImpl) {
    public suspend operator fun invoke(scope: CoroutineScope) {
        if (account != null) {
            accountProvider._authEvent.emit(AuthEvent.LoggedOut(accountProvider, account))
        }
    }
}
