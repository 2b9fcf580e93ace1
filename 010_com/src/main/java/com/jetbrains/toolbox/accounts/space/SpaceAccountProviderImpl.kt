package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.DownloadManager
import java.util.Base64
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    val downloadManager: DownloadManager,
    clock: Clock,
    private val spaceDetailsProvider: SpaceDetailsProvider,
    applicationsRefresher: ApplicationsRefresher,
    coroutineScope: CoroutineScope
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    providerId = "Space",
    displayName = "JetBrains Space",
    productName = "toolbox",
    authSubFolder = "space",
    OAuthSecureToken.serializer(),
    keychain, downloadManager, clock, clientProvider, coroutineScope,
), SpaceAccountProvider {
    private val encoder = Base64.getEncoder()
    /**
     * HTTP Basic credentials: the client id and secret joined by ':' and Base64-encoded. The same
     * value goes with both the code exchange and every token refresh.
     */
    private val appAuth = "Basic ${
        String(encoder.encode("${SpaceAccountConstants.SPACE_CLIENT_ID}:${SpaceAccountConstants.SPACE_TOOLBOX_CLIENT_SECRET}".toByteArray()), Charsets.UTF_8)
    }"

    init {
        // refresh organization details whenever the user asks for an update
        coroutineScope.launch {
            // Only emissions that are running and caused by a user request trigger an update. This
            // runs for the lifetime of the supplied scope.
            applicationsRefresher.checkingForUpdatesStatus
                .filter { it.running && it.reason == ModelUpdateReason.USER_REQUEST }
                .collect { updateOrganizationDetails() }
        }
    }

    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration {
        return RefreshConfiguration(
            url = account.instanceUrl + "/oauth/token",
            map = mapOf(
                "grant_type" to "refresh_token",
                "client_id" to SpaceAccountConstants.SPACE_CLIENT_ID,
            ),
            auth = appAuth,
            contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token
    ): OAuthSecureToken = previousToken.updateFrom(newToken)

    /**
     * refreshExpiresIn may be null and is stored as given.
     */
    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Instant,
        refreshExpiresIn: Duration?
    ): SpaceAccount = account.copy(lastRefreshedAt=lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)

    override suspend fun updateAccountFromToken(
        account: SpaceAccount,
        token: OAuthSecureToken
    ): SpaceAccount = try {
        val baseUrl = account.instanceUrl
        val profileDetails = spaceDetailsProvider.provideProfileDetails(token, baseUrl)
        account.copy(
            firstName = profileDetails.name.firstName,
            lastName = profileDetails.name.lastName,
            username = profileDetails.username
        )
    } catch (ex: Exception) {
        Logger.warn(ex, "Couldn't update Space account ${account.id} info")
        account
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = OAuthSecureToken(token)

        // If no instance URL is held in authState, the token is dropped without adding an account
        // or cancelling the login.
        val baseUrl = authState.value ?: return
        // Exceptions from either details request propagate out of handle, so no partial account is
        // ever added.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(secureToken, baseUrl)
        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken, baseUrl)
        val account = SpaceAccount(
            firstName = profileDetails.name.firstName,
            lastName = profileDetails.name.lastName,
            username = profileDetails.username,
            organizationName = organizationDetails.name,
            organizationLogo = organizationDetails.logoIconContent,
            instanceUrl = baseUrl,
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // The account and its token are stored before the pending login is cancelled.
        add(account, secureToken, authConfig)
        cancelLogin()
    }

    override fun initiateLogin(instanceUrl: String): String {
        val splittedScope = listOf(
            "global:Profile.View",
            "global:Profile.Edit.2",
            "global:Profile.View.Basic",
            "global:Project.View",
            "global:Project.VcsRead",
            "global:VcsRepository.Read",
            "global:Rd.Settings.View",
            "global:Rd.Workspaces.Create",
            "global:Rd.Workspaces.Manage",
            "global:Profile.PermanentTokens.Create",
            "global:Profile.PermanentTokens.Edit",
        )
        // Scopes are joined with an already percent-encoded space rather than a literal space.
        val grantType = mapOf("client_id" to SpaceAccountConstants.SPACE_CLIENT_ID, "response_type" to "code", "scope" to splittedScope.joinToString(separator = "%20"), "access_type" to "offline")
        val tokenExchangeParams = mapOf("grant_type" to "authorization_code", "client_id" to SpaceAccountConstants.SPACE_CLIENT_ID)
        val config = AuthConfiguration(
            authenticationParameters = grantType,
            exchangeTokenParameters = tokenExchangeParams,
            authorizationUrl = instanceUrl + "/oauth/auth",
            redirectUrl = SpaceAccountConstants.REDIRECT_URL,
            grantTokenUrl = instanceUrl + "/oauth/token",
            instanceUrl = instanceUrl,
            appAuth = appAuth,
        )
        return initiateLogin(config)
    }

    override fun tryCast(account: Account): SpaceAccount? {
        // Returns null for accounts belonging to other providers.
        return account as? SpaceAccount
    }

    suspend fun updateOrganizationDetails() {
        coroutineScope {
            val session = downloadManager.createSession()
            // coroutineScope does not return until every per-account job has finished. Their
            // results are discarded.
            accounts.value.map { account ->
                async(session) {
                    updateOrganizationIfRequired(account)
                }
            }
        }
    }

    suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        val organizationUrl = account.instanceUrl

        Logger.info("Updating organization details for: $organizationUrl")

        // Every failure is caught and logged, so one account's error cannot cancel the sibling
        // jobs in updateOrganizationDetails.
        try {
            val token = getToken<OAuthSecureToken>(account.id)
            val instanceUrl = account.instanceUrl
            val details = spaceDetailsProvider.provideOrganizationDetails(token, instanceUrl)
            val lastFetchedDetails = OrganizationDetails(account.organizationName, account.organizationLogo)
            // only store the account again when the organization name or logo changed
            if (details != lastFetchedDetails) {
                updateAccount(account.id) {
                    account.copy(organizationLogo = details.logoIconContent, organizationName = details.name)
                }
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Could not update organization details for: $organizationUrl")
        }
    }
}
