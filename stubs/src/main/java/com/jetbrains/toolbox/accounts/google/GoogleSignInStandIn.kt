// Stand-in for the Google sign-in service: this build signs no one in to Google, so there is never a Google account.
package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.network.AuthInterceptor
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class GoogleSignInStandIn : GoogleAccountProvider {
  override val displayName = "Google"
  override val accounts: StateFlow<List<GoogleAccount>> = MutableStateFlow(emptyList())
  override val authEvent: SharedFlow<AuthEvent> = MutableSharedFlow()
  override val authState: StateFlow<String?> = MutableStateFlow(null)

  /**
   * Requests go out as they are: there is no Google token to add.
   */
  override val interceptor = AuthInterceptor { chain -> chain.proceed(chain.request()) }

  override suspend fun getAuth(id: String, forceRefresh: Boolean): AuthToken =
    throw LoginRequiredException("No Google account $id: Google sign-in is not available")

  override suspend fun logout(id: String) = Unit

  override fun logout() = Unit

  override fun tryLoadAccounts(loadedAccounts: List<Account>) = Unit

  override fun cancelLogin() = Unit

  /**
   * No login starts, so [block] never runs; the answer is an empty login address.
   */
  override fun initiateLogin(action: AuthLandingAction?, block: suspend () -> Unit): String {
    Logger.warn { "Google sign-in is not available" }
    return ""
  }

  override suspend fun canHandle(uri: URI): Boolean = false

  override suspend fun handle(uri: URI) = Unit
}
