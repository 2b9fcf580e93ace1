/*
 * Google account provider contract adding logout and a login start that takes an optional landing
 * action and suspend callback and returns a String.
 */
package com.jetbrains.toolbox.accounts

interface GoogleAccountProvider : AccountProvider<GoogleAccount> {
    fun initiateLogin(
        action: AuthLandingAction? = null,
        block: suspend () -> Unit = {}
    ): String

    fun logout()
}
