/*
 * Feeds every account authentication event to an AuthEventCollector built from the notifications
 * and the UI global state.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl

class AuthEventWatcher(private val accountManager: AccountManagerImpl, private val notifications: Notifications, private val uiGlobalState: UIGlobalState) {

    /**
     * Returns only once collection of authEvent ends.
     */
    suspend fun show() {
        accountManager.authEvent.collect(AuthEventCollector(notifications, uiGlobalState))
    }
}
