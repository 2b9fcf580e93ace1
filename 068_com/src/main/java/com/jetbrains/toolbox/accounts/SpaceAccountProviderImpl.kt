/*
 * Keeps the Space accounts signed in through this provider and completes the browser sign-in for
 * them. Each configured instance gets a lazily built OAuth2 client, and login opens that client's
 * authorization URL through the OS integration. When the redirect URI arrives, handle exchanges
 * the code for tokens, fetches profile details with the access token, saves the token with the
 * account manager and publishes the account. The account list lives in one state flow that handle,
 * loadAccount and logout update, and any entry with the same id is replaced. Lookup text comes
 * from the companion's decoded string tables.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.AuthorizationRejectionException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.accounts.oauth.SpaceOAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.SpaceAccountDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.errorResult

import java.net.URI

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
    spaceConfigs: List<SpaceInstanceConfig>,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val accountManager: AccountManager
) : SpaceAccountProvider, ProtocolHandler {

    companion object {
        /**
         * Decoded once when the companion initializes; the rest of the class reads entries by
         * index.
         */
        private val strings: Array<String> = decodeStrings(
            19, "", 13, 63, "", 30, 113, 0xb, intArrayOf(6, 31, 4, 48, 20, 5, 11)
        )

        // Strings used when building the OAuth2 client of each instance
        private val clientStrings: Array<String> = decodeStrings(
            8, "", 6, 19, "", 7, 13, 0xe, intArrayOf(117, 109, 67, 41, 81, 68, 14)
        )

        // Reads two blocks of encoded strings, each entry prefixed by its length char, each block with its own key
        private fun decodeStrings(
            count: Int,
            firstBlock: String,
            firstLength: Int,
            firstKey: Int,
            secondBlock: String,
            secondLength: Int,
            secondKey: Int,
            flipMask: Int,
            masks: IntArray
        ): Array<String> {
            // Walks each block in turn, with the first entry's length given as a parameter and
            // each later length read from the character just before the entry. For example, an
            // entry of length 3 at offset 0 spans 0 to 3, the length char sits at 3, and the next
            // entry starts at 4. The index starts at -1 so that the first increment lands on 0.
            val result = arrayOfNulls<String>(count)
            var stored = 0
            var data = firstBlock
            var chunk = firstLength
            var key = firstKey
            var index = -1
            var inSecondBlock = false
            while (true) {
                index++
                result[stored++] = decode(key, flip(data.substring(index, index + chunk), flipMask), masks)
                index += chunk
                if (index < data.length) {
                    chunk = data[index].code
                    continue
                }
                if (inSecondBlock) break
                data = secondBlock
                chunk = secondLength
                key = secondKey
                index = -1
                inSecondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * XORs the sole character of a one-character entry with flipMask; longer entries pass
         * through unchanged.
         */
        private fun flip(text: String, flipMask: Int): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor flipMask).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor masks[i % 7], so the mask repeats every seven
         * characters, and character 8 uses masks[1]. Interning lets equal results share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    override val id: String
        get() = strings[0]


    /**
     * Builds one deferred client per config. Because each is lazy, nothing is built until the
     * first await, and then the work runs on the IO dispatcher. With associateWith, equal configs
     * collapse to one key.
     */
    private val clients: Map<SpaceInstanceConfig, Deferred<OAuth2Client>> = spaceConfigs.associateWith { config ->
        GlobalScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
            val baseUrl = config.baseUrl
            // Forms both endpoint URLs by appending table entries to the base URL. The scope text
            // is four entries joined in a fixed order.
            SpaceOAuth2Client(
                baseUrl + clientStrings[1],
                baseUrl + clientStrings[5],
                config.oAuthClientId,
                sequenceOf(
                    clientStrings[4],
                    clientStrings[6],
                    clientStrings[0],
                    clientStrings[2]
                ).joinToString(""),
                listOf(
                    clientStrings[7]
                )
            )
        }
    }

    /**
     * Mutated only inside this class; callers see it read-only through accounts.
     */
    private val _accounts = MutableStateFlow<List<SpaceAccount>>(emptyList())
    override val accounts: StateFlow<List<SpaceAccount>> = _accounts.asStateFlow()

    /**
     * Returns the first config whose providerId matches. If none matches, it throws
     * IllegalStateException with a table message followed by the id.
     */
    private fun findByProvider(providerId: String): Map.Entry<SpaceInstanceConfig, Deferred<OAuth2Client>> {
        return clients.entries.firstOrNull { it.key.providerId == providerId }
            ?: error(strings[11] + providerId)
    }

    /**
     * Any failure is logged and not rethrown, whether the provider is unknown, client creation
     * fails or opening the URL fails.
     */
    override suspend fun login(providerId: String) {
        runCatching {
            osIntegrationManager.openUrl(findByProvider(providerId).value.await().authUrl)
        }.onFailure {
            Logger.error(it)
        }
    }

    override suspend fun logout(account: Account) {
        // An account that is not listed returns early, so its token is left untouched.
        if (_accounts.value.none { it.id == account.id }) return
        accountManager.removeToken(account)
        _accounts.value = _accounts.value.mapNotNull { if (it.id == account.id) null else it }
    }

    override fun loadAccount(userInfo: UserInfo): SpaceAccount? {
        // Only SpaceAccountInfo yields an account; any other UserInfo gives null.
        if (userInfo is SpaceAccountInfo) {
            val account = SpaceAccount(userInfo, this)
            addAccount(account)
            return account
        }
        return null
    }

    /**
     * Accepts a URI only when both its host and its path prefix match table entries.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == strings[9]
            && uri.path.startsWith(strings[6])

    override suspend fun handle(uri: URI) {
        val session = downloadManager.createSession()

        runCatching {
            // The provider is a fixed table entry, not something read from the URI.
            val (config, client) = findByProvider(strings[1])

            val secureToken: OAuth2Token = client.await().exchangeCode(session, uri)
            // The result of this call is discarded. A missing refresh token is sent as an empty
            // string.
            client.await().getRefreshToken(session, secureToken.refreshToken.orEmpty())
            val token = SpaceAccountSecureToken(secureToken)
            val baseUrl = config.baseUrl

            val accountEntry = requestProfileDetails(session, token, baseUrl)

            val info = SpaceAccountInfo(
                accountEntry.name.firstName,
                accountEntry.name.lastName,
                accountEntry.username,
                "${baseUrl}${strings[18]}${accountEntry.smallAvatar}",
                baseUrl
            )

            val account = SpaceAccount(info, this)
            // The token is stored before the account appears in the flow.
            accountManager.saveToken(account, token)
            addAccount(account)
        }.onFailure {
            // A rejected authorization is only warned about. Every other failure is logged and its
            // message, or a fallback, goes to errorResult.
            when (it) {
                is AuthorizationRejectionException -> Logger.warn(it, strings[14])
                else -> {
                    val message = it.message ?: strings[16]
                    Logger.error(it, message)
                    errorResult(message)
                }
            }
        }
    }

    private fun addAccount(account: SpaceAccount) {
        // Drops any entry with the same id and then appends this one. Signing in again moves the
        // account to the end, and the list never holds two entries with one id.
        _accounts.value = _accounts.value.filterNot { it.id == account.id }.plus(account)
    }

    private suspend fun requestProfileDetails(
        session: DownloadSession,
        tokens: SpaceAccountSecureToken,
        baseUrl: String
    ): SpaceAccountDetails {
        val url = baseUrl + strings[10]
        // Built as type, then a space, then the access token; for example, a Bearer type gives
        // "Bearer abc".
        val authHeader = "${tokens.tokenType} ${tokens.accessToken}"
        val (result, body) = session.getAsync(url, null, -1L, null, authHeader)
        // A failed download goes to errorResult with the error appended. Otherwise the body is
        // read as UTF-8 JSON into the profile details.
        if (result is DownloadResult.Failed) {
            errorResult(strings[17]
                    + result.error)
        }
        return jsonx.decodeFromString(SpaceAccountDetails.serializer(), body.toString(Charsets.UTF_8))
    }
}
