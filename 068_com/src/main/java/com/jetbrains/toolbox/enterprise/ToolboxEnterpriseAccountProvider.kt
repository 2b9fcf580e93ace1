/*
 * Signs a user into an enterprise account through an OAuth2 browser redirect and publishes the
 * signed-in accounts as a state flow. login opens the authorization URL. The redirect returns as a
 * URI, which canHandle claims. handle then exchanges the code for a token, fetches the user
 * details with that token, stores the token and adds the account to the list. Both requests share
 * one download session, and errors are logged rather than rethrown.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.AuthorizationRejectionException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.JbaOAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo
import com.jetbrains.toolbox.accounts.OAuthSecureToken as ToolboxEnterpriseSecureToken
import com.jetbrains.toolbox.accounts.UserInfo
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager
): AccountProvider<ToolboxEnterpriseAccount>, ProtocolHandler {

    /**
     * Only handle writes this flow, and observers get the read-only view below.
     */
    private val _accounts = MutableStateFlow<List<ToolboxEnterpriseAccount>>(emptyList())
    override val accounts: StateFlow<List<ToolboxEnterpriseAccount>> = _accounts.asStateFlow()

    /**
     * The auth URLs are built once, at construction, so later changes to the enterprise settings
     * don't reach this client.
     */
    private val oAuth2Client: OAuth2Client = JbaOAuth2Client(
        baseUrl = settingsManager.settings.enterprise?.auth?.baseUrl.orEmpty() + admAuthPath,
        loginPath = settingsManager.settings.enterprise?.auth?.baseUrl.orEmpty() + admAuthLoginPath,
        authorizePath = admAuthAuthorizePath,
        redirectUri = admRedirectUri,
        scopes = listOf(admScopes)
    )


    override val id: String get() = "ToolboxEnterprise"

    fun login() {
        osIntegrationManager.openUrl(oAuth2Client.getAuthUrl())
    }

    override fun canHandle(uri: URI): Boolean {
       // The host must match and the path must start with the root, so a URI with the right host
       // but another path is not claimed.
       return uri.host == protocolHost && uri.path.startsWith(protocolRoot)
    }

    override suspend fun handle(uri: URI) {
        val session = downloadManager.createSession()
        try {
            // The authorization code is taken from the redirect URI and traded for a token.
            val token = ToolboxEnterpriseSecureToken(oAuth2Client.exchangeCode(session, uri))

            val userInfo = requestUserDetails(session, token)

            val account = ToolboxEnterpriseAccount(this, true, userInfo)

            accountManager.saveToken(account, token)
            // Any entry with the same id is dropped first, so logging in again replaces that
            // account instead of adding a copy, and the new entry goes last.
            _accounts.value = _accounts.value.filter { it.id != account.id } + account

            Logger.info("Logged with ${account.userInfo.fullName} (${account.userInfo.email}/${account.id})")
        } catch (e: AuthorizationRejectionException) {
            // A rejected authorization is only a warning, while any other failure is logged as an
            // error, with a fixed message when it has none.
            Logger.warn(e, AUTH_ERROR)
        } catch (e: Throwable) {
            Logger.error(e, e.message ?: AUTH_UNKNOWN_ERROR_MESSAGE)
        }
    }

    /**
     * Loads the user details for the given token
     */
    private suspend fun requestUserDetails(
        session: DownloadSession,
        secureToken: ToolboxEnterpriseSecureToken
    ): ToolboxEnterpriseAccountInfo {
        val endpoint = settingsManager.settings.enterprise?.auth?.baseUrl + admUserInfoPath
        val header: String = getAuthorizationHeader(secureToken)

        // The second element of the result is the response body, which is decoded as UTF-8 JSON
        // into the account info.
        val body = session.getAsync(endpoint, null, 0L, null, header).second
        return jsonx.decodeFromString(ToolboxEnterpriseAccountInfo.serializer(), body.toString(Charsets.UTF_8))
    }

    override suspend fun logout(account: Account) {
        TODO("Not yet implemented")
    }

    override fun loadAccount(userInfo: UserInfo): ToolboxEnterpriseAccount? {
        TODO("Not yet implemented")
    }
}
