/*
 * Delegates sign-in to the given account provider's login call.
 */
package views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

suspend fun loginAccount(jetBrainsAccountProvider: JetBrainsAccountProvider){
    jetBrainsAccountProvider.login()
}
