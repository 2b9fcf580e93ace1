/*
 * Connects Space organizations as OAuth accounts on top of the shared account provider base. Login
 * starts in initiateLogin, which builds an authorization configuration for one instance URL and
 * hands it to the base class. When a token arrives, handle fetches profile and organization
 * details with it and adds the account. Profile fields are refreshed through
 * updateAccountFromAuth, while organization name and logo are refreshed for all accounts whenever
 * a user-requested update check starts. URIs are matched to an account by host so they can carry
 * its authorization.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.space.OrganizationDetails
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountConstants
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.network.DownloadManager
import java.net.URI
import java.util.Base64
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

private val encoder = Base64.getEncoder()
/**
 * Basic authorization value made from the client id and secret constants joined by a colon,
 * Base64-encoded and turned back into UTF-8 text. It is built lazily on first use and passed as
 * authHeader in every login configuration.
 */
internal val appAuth by lazy {
    "Basic ${
        String(encoder.encode("${SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID}:${SpaceAccountConstants.SPACE_OAUTH_SECRET}".toByteArray()), Charsets.UTF_8)
    }"
}

internal class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    downloadManager: DownloadManager,
    clock: Clock,
    private val spaceDetailsProvider: SpaceDetailsProvider,
    applicationsRefresher: ApplicationsRefresher,
    authManager: AuthManager<SpaceAccount, in OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    id = "Space",
    displayName = "JetBrains Space",
    urlHost = "toolbox",
    urlPrefix = "space",
    downloadManager, clock, clientProvider, authManager, coroutineScope,
), SpaceAccountProvider {

    init {
        // refresh organization details whenever the user asks for an update
        coroutineScope.launch {
            // Only emissions where a check is running and was requested by the user pass through,
            // so automatic checks trigger nothing. The collector lives as long as the injected
            // scope.
            applicationsRefresher.checkingForUpdates
                .filter { it.running && it.reason == ModelUpdateReason.USER_REQUEST }
                .collect { updateOrganizationDetails() }
        }
    }

    /**
     * Returns a copy and leaves the given account unchanged, so the caller must store the result.
     */
    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): SpaceAccount = account.copy(lastRefreshedAt=lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)

    override suspend fun updateAccountFromAuth(
        account: SpaceAccount,
        auth: String
    ): SpaceAccount = try {
        // Any failure while fetching the profile is logged and the account comes back unchanged,
        // so this refresh does not throw. Organization fields are never touched here.
        val baseUrl = account.instanceUrl
        val profileDetails = spaceDetailsProvider.provideProfileDetails(auth, baseUrl)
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

        // authState holds the instance URL of the login in progress. If it is null, handle returns
        // without adding an account or cancelling the login.
        val baseUrl = authState.value ?: return
        // Profile and organization are fetched one after the other with the new token. An
        // exception from either call propagates, and no account is added.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(secureToken.authorizationHeader, baseUrl)
        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken.authorizationHeader, baseUrl)
        val account = SpaceAccount(
            firstName = profileDetails.name.firstName,
            lastName = profileDetails.name.lastName,
            username = profileDetails.username,
            organizationName = organizationDetails.name,
            organizationLogo = organizationDetails.logoUrl,
            instanceUrl = baseUrl,
            lastRefreshedAt = clock.now().toDeprecatedInstant(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // The account is added first and the pending login is cancelled after it.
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
        // Scopes are joined with an already-encoded space, giving
        // "global:Profile.View%20global:Profile.Edit.2%20…". The access_type of offline asks for
        // offline access.
        val grantType = mapOf("client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID, "response_type" to "code", "scope" to splittedScope.joinToString(separator = "%20"), "access_type" to "offline")
        val tokenExchangeParams = mapOf("grant_type" to "authorization_code", "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID)
        // The auth and token URLs are the instance URL with "/oauth/auth" and "/oauth/token"
        // appended as plain strings, and baseUrl keeps the instance URL itself.
        val config = AuthConfiguration(
            authParams = grantType,
            tokenParams = tokenExchangeParams,
            authUrl = instanceUrl + "/oauth/auth",
            redirectUrl = SpaceAccountConstants.SPACE_OAUTH_REDIRECT_URI,
            tokenUrl = instanceUrl + "/oauth/token",
            baseUrl = instanceUrl,
            authHeader = appAuth,
        )
        // Delegates to the base class overload with the built configuration and returns its
        // result.
        return initiateLogin(config)
    }

    /**
     * Requests to the organization of a signed-in account carry that account's authorization.
     */
    override fun getAccountToInterceptUri(uri: URI): SpaceAccount? =
        accounts.value.firstOrNull { it.instanceUrl.toUriOrNull()?.host == uri.host }

    override fun tryCast(account: Account): SpaceAccount? {
        return account as? SpaceAccount
    }

    /**
     * Starts one update per account concurrently, all sharing one download session as coroutine
     * context. coroutineScope returns only after every update finishes. Each update catches its
     * own errors, so one failing organization does not cancel the others.
     */
    suspend fun updateOrganizationDetails() {
        coroutineScope {
            val session = downloadManager.createSession()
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

        try {
            // If getting the stored authorization fails, that failure is logged by the catch
            // below, just like a failed network call.
            val token = getAuth(account.id).header
            val instanceUrl = account.instanceUrl
            val details = spaceDetailsProvider.provideOrganizationDetails(token, instanceUrl)
            // The stored name and logo are wrapped as OrganizationDetails so they can be compared
            // with the fetched value.
            val lastFetchedDetails = OrganizationDetails(account.organizationName, account.organizationLogo)
            // only store the account again when the organization name or logo changed
            if (details != lastFetchedDetails) {
                // Only name and logo change. Every other field is copied from the account passed
                // to this method.
                updateAccount(account.id) {
                    account.copy(organizationLogo = details.logoUrl, organizationName = details.name)
                }
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Could not update organization details for: $organizationUrl")
        }
    }
}
