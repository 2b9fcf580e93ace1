/*
 * Starts a JetBrains account login by suspending on the provider's login call.
 */
package views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

internal suspend fun authenticationWarningLogIn(jba: JetBrainsAccountProvider) {
    jba.login()
}
