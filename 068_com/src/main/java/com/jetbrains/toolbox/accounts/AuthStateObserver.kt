/*
 * Subscribes an AuthStateWatcher to the provider's auth-state changes, passing the watcher's
 * invoke as the change callback.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.util.onChange

class AuthStateObserver(private val provider: AccountProvider<Account>, private val impl: AccountManagerImpl) {
    suspend fun observe() {
        val watcher = AuthStateWatcher(impl, provider)
        provider.authState.onChange(watcher::invoke)
    }
}
