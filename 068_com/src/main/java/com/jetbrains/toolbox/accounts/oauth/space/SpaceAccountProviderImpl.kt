/*
 * Adds and maintains accounts of the SpaceAccount kind on top of AccountProviderImpl, which holds
 * the account list, token storage and login flow. initiateLogin builds an AuthConfiguration whose
 * authorize and token URLs are the chosen instance URL plus fixed suffixes, with that instance URL
 * as the initial auth state. When a token arrives, handle reads the state back, fetches profile
 * and organization details with the token, stores the account and ends the login. Refreshes post
 * form-encoded data to the instance plus a fixed suffix with the precomputed appAuth value, and
 * updateOrganizationDetails re-checks every stored account's organization in parallel.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    val downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val spaceDetailsProvider: SpaceDetailsProvider
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    STRINGS[38], STRINGS[9], STRINGS[26],
    OAuthSecureToken.serializer(), keychain, downloadManager, osIntegrationManager,
    notifications, statisticsManager, FusEnums.Account.Space, timeProvider, clientProvider
), SpaceAccountProvider {

    private val encoder = Base64.getEncoder()
    /**
     * Built once per provider: a fixed prefix followed by the Base64 form of two joined table
     * strings; the same value serves as refreshHeaders at login and as the refresh configuration's
     * header.
     */
    private val appAuth = STRINGS[36] +
        encoder.encode((STRINGS[25] + STRINGS[8]).toByteArray()).toString(Charsets.UTF_8)

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = OAuthSecureToken(token)

        // The auth state holds the instance URL given as initialAuthState in initiateLogin; when
        // it is null the token is dropped and no account is added.
        val instanceUrl = authState.value ?: return

        // The profile and organization requests run one after the other; if either throws, no
        // account is added and cancelLogin is not reached.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(secureToken, instanceUrl)

        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken, instanceUrl)

        // The refresh timestamp comes from timeProvider in seconds, and refreshExpiresIn is copied
        // unchanged from the token, possibly null.
        add(
            SpaceAccount(
                firstName = profileDetails.name.firstName,
                lastName = profileDetails.name.lastName,
                username = profileDetails.username,
                organizationName = organizationDetails.name,
                organizationLogoUrl = organizationDetails.logoUrl,
                instanceUrl = instanceUrl,
                lastRefreshedAt = timeProvider.nowInSeconds(),
                refreshExpiresIn = token.refreshExpiresIn
            ), secureToken, authConfig
        )

        // Runs only after add has returned, so the login ends once the account is stored.
        cancelLogin()
    }

    override fun initiateLogin(instanceUrl: String) {
        initiateLogin(
            AuthConfiguration(
                tokenHeaders = mapOf(
                    STRINGS[31] to STRINGS[28],
                    STRINGS[14] to STRINGS[40],
                    STRINGS[17] to sequenceOf(STRINGS[35], STRINGS[42]).toList().joinToString(separator = STRINGS[20]),
                    STRINGS[5] to STRINGS[7]
                ),
                authorizationParameters = mapOf(
                    STRINGS[30] to STRINGS[43],
                    STRINGS[31] to STRINGS[28]
                ),
                authorizeUrl = instanceUrl + STRINGS[1],
                callbackConfiguration = STRINGS[2],
                tokenUrl = instanceUrl + STRINGS[27],
                initialAuthState = instanceUrl,
                refreshHeaders = appAuth
            )
        )
    }

    override fun tryCast(account: Account): SpaceAccount? {
        return account as? SpaceAccount
    }

    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration {
        return RefreshConfiguration(
            account.instanceUrl + STRINGS[41],
            mapOf(STRINGS[39] to STRINGS[22], STRINGS[6] to STRINGS[28]),
            appAuth,
            RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken {
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(account: SpaceAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?): SpaceAccount {
        // Returns a new account through copy with only the two refresh fields replaced; the passed
        // account is left as it is.
        return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun updateOrganizationDetails() {
        // coroutineScope returns only after every async child has finished, even though the list
        // of Deferred values is discarded.
        coroutineScope {
            val session = downloadManager.createSession()
            accounts.value.map { account ->
                async(session) {
                    updateOrganizationIfRequired(account)
                }
            }
        }
    }

    /**
     * Updates the stored organization name and logo of the account when they differ from the server's.
     */
    private suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        val instanceUrl = account.instanceUrl
        Logger.info(STRINGS[15] + instanceUrl)
        try {
            val token = getToken(account.id)
            val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(token, account.instanceUrl)
            // updateAccount is called only when the server's details differ from the stored name
            // and logo, so unchanged accounts are not rewritten.
            if (organizationDetails != OrganizationDetails(account.organizationName, account.organizationLogoUrl)) {
                updateAccount(
                    accountId = account.id,
                    accountUpdater = {
                        account.copy(
                            organizationName = organizationDetails.name,
                            organizationLogoUrl = organizationDetails.logoUrl
                        )
                    }
                )
            }
        } catch (it: Throwable) {
            // Every error is logged with the instance URL and swallowed, so one failing account
            // does not fail its siblings or the enclosing coroutineScope.
            Logger.warn(it, STRINGS[3] + instanceUrl)
        }
    }

    private companion object {
        // Decodes the packed string table used by this class.
        @Suppress("UNCHECKED_CAST")
        val STRINGS: Array<String> = run {
            // 44 slots, matching the highest index the class reads, STRINGS[43].
            val table = arrayOfNulls<String>(44)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 7
            var position = -1
            var key = 104
            var secondPart = false
            // Each pass decodes one chunk with the current key; the character right after a chunk
            // gives the next chunk's length. When the first packed string runs out, the loop
            // switches to the second one with key 33 and first length 27, and stops when that one
            // runs out too.
            while (true) {
                position++
                table[count++] = decode(key, prepareChars(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 27
                position = -1
                key = 33
                secondPart = true
            }
            // The unchecked cast holds only if the two packed strings together yield exactly 44
            // chunks; fewer leave nulls, more overflow the array.
            table as Array<String>
        }

        fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles through seven values by position; for example index 8 gives 8 %
                // 7 = 1, salt 120, and with key 104 the character is XORed with 104 xor 120 = 16.
                val salt = when (index % 7) {
                    0 -> 37
                    1 -> 120
                    2 -> 89
                    3 -> 56
                    4 -> 94
                    5 -> 34
                    else -> 117
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // intern returns the canonical pooled instance of the decoded text.
            return String(chars).intern()
        }
    }
}
