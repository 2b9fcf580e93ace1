/*
 * Manages accounts for an enterprise server configured through EnterpriseConfigManager, on top of
 * the shared OAuth account provider. The active account is the stored account whose server URL
 * matches the current solid config, and a login-required signal follows that account and the
 * config. Logins go through an AuthConfiguration built from the server URL; handle turns the
 * returned token into an account by fetching user details and then stores it. Snapshot builds can
 * also sign in at startup by exchanging credentials over HTTP, using a URL read from an
 * environment variable. Every literal comes from a string table unpacked in the companion object.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.network.session
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: Keychain,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  private val timeProvider: TimeProvider,
  val enterpriseConfigManager: EnterpriseConfigManager,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider
) :
  AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    providerName = STRINGS[21],
    codeName = STRINGS[27],
    telemetryName = STRINGS[22],
    serializer = OAuthSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    FusEnums.Account.TBE,
    timeProvider,
    clientProvider
  ), ToolboxEnterpriseAccountProvider {

  /**
   * Recomputed whenever the solid config or the account list changes, picking the first account
   * whose server URL equals the config's. Eager sharing in this provider's scope keeps the value
   * current with no subscriber, starting from null.
   */
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = combine(
    enterpriseConfigManager.solidConfig,
    accounts
  ) { config, accounts ->
    accounts.firstOrNull { it.tbeServerUrl == config?.tbeServerUrl }
  }.stateIn(this, kotlinx.coroutines.flow.SharingStarted.Eagerly, null)

  init {
    if (Build.isSNAPSHOT) {
      // Runs only on snapshot builds, and only when the environment variable is set. Its value is
      // used as the base URL of the token request below.
      System.getenv(STRINGS[35])?.let { refreshToken ->
        Logger.error(STRINGS[0] + refreshToken + STRINGS[30])
        val httpClient = OkHttpClient.Builder().build()
        val httpRequest = Request.Builder()
          .url(refreshToken.toHttpUrl().newBuilder(STRINGS[19])!!.build())
          .post(
            FormBody.Builder()
              .add(STRINGS[44], STRINGS[23])
              .add(STRINGS[15], STRINGS[18])
              .add(STRINGS[8], STRINGS[40])
              .add(STRINGS[13], STRINGS[31])
              .build()
          )
          .build()

        // The call runs synchronously on the constructing thread. A non-success status throws from
        // the constructor.
        val response = httpClient.newCall(httpRequest).execute()

        if (!response.isSuccessful) {
          throw IllegalArgumentException(STRINGS[17] + refreshToken + STRINGS[14] + response)
        }

        // A missing body is read as zero bytes before being parsed as a JSON object.
        val token =
          jsonx.parseToJsonElement((response.body?.bytes() ?: ByteArray(0))
            .toString(Charsets.UTF_8)).jsonObject

        // only the field names are logged, the values hold the tokens
        Logger.debug(STRINGS[9] + token.keys)

        // The expiry fields are set to 1 and lastRefreshedAt is backdated by 15 minutes (900000
        // ms). refreshIfNeeded below then runs against that timestamp.
        val testToken = OAuth2Token(
          token[STRINGS[45]].asText(),
          refresh_token = token[STRINGS[12]].asText(),
          token_type = STRINGS[28],
          expires_in = 1,
          refresh_expires_in = 1,
          lastRefreshedAt = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)
        )

        // Needs a solid config to already exist, or the non-null assertion throws.
        val authConfiguration =
          createAuthConfiguration(enterpriseConfigManager.solidConfig.value!!).copy(
            isTest = true
          )

        // The download manager's session is the coroutine context, so requestUserDetails can take
        // it from coroutineContext. Login must start first so handle has an auth state to read.
        runBlocking(downloadManager.createSession()) {
          initiateLogin(authConfiguration)
          handle(testToken, authConfiguration)
          refreshIfNeeded()
        }
      }
    }

    // Login is required only when a config exists and there is either no matching account or the
    // matching one has expired. Debouncing by 100 ms merges bursts of changes from the two flows
    // into one emission, and collectLatest sends only the newest value to the signal.
    launch {
      combine(
        activeAccount,
        enterpriseConfigManager.solidConfig
      ) { account, config ->
        config != null && (account == null || account.expired)
      }.debounce(100L).collectLatest { loginRequired ->
        _loginRequired(loginRequired)
      }
    }
  }

  private val _loginRequired = Signal<Boolean>()

  val loginRequired: Slot<Boolean>
    get() = _loginRequired.slot

  /**
   * Refresh requests go to the account's own server URL plus a fixed path, with no extra
   * parameters and a JSON body type.
   */
  override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
    return RefreshConfiguration(
      account.tbeServerUrl + STRINGS[11],
      emptyMap(),
      null,
      RefreshConfiguration.ContentType.JSON
    )
  }

  override fun updateToken(
    previousToken: OAuthSecureToken,
    newToken: OAuth2Token
  ) = previousToken.updateFrom(newToken)

  /**
   * Returns a copy, leaving the stored account unchanged until the caller saves the result.
   */
  override fun updateAccountTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Long,
    refreshExpiresIn: Long?
  ) = account.copy(
    lastRefreshedAt = lastRefreshedAt,
    refreshExpiresIn = refreshExpiresIn
  )

  override suspend fun handle(
    token: OAuth2Token,
    authConfiguration: AuthConfiguration
  ) {
    val secureToken = OAuthSecureToken(token)
    // With no auth state, the token is dropped and nothing is added.
    val baseUrl = authState.value ?: return

    // lastRefreshedAt is stamped in seconds from timeProvider. The snapshot path above uses
    // milliseconds when building its token.
    val account = requestUserDetails(secureToken, baseUrl).copy(
      lastRefreshedAt = timeProvider.nowInSeconds(),
      refreshExpiresIn = token.refreshExpiresIn
    )

    // The account is stored before the pending login is cancelled.
    add(account, secureToken, authConfiguration)
    cancelLogin()

    Logger.info(STRINGS[36] + account.fullName + STRINGS[34] + account.email + "" + account.id + "")
  }

  private suspend fun requestUserDetails(
    secureToken: OAuthSecureToken,
    baseUrl: String
  ): ToolboxEnterpriseAccount {
    val url = baseUrl + STRINGS[38]
    // Reads the session placed in the coroutine context by whoever runs this call.
    val session = coroutineScope { coroutineContext.getSession() }
    val response = session.getAsync(
      url,
      0L,
      null,
      secureToken.authorizationHeader
    )

    // Only the second element of the response pair, the body bytes, is used, decoded as UTF-8.
    return ToolboxEnterpriseAccount.fromUserDetails(
      String(response.second, Charsets.UTF_8),
      baseUrl
    )
  }

  private fun createAuthConfiguration(enterpriseConfig: TbeMachineConfig): AuthConfiguration {
    val tbeServerUrl = enterpriseConfig.tbeServerUrl
    // The token endpoint is the authorization endpoint plus a suffix. The server URL doubles as
    // authState, which handle reads back as the base URL.
    val authorizationEndpoint = tbeServerUrl + STRINGS[41]
    return AuthConfiguration(
      headers = mapOf(
        STRINGS[20] to STRINGS[32],
      ),
      query = emptyMap(),
      authorizationEndpoint = authorizationEndpoint,
      clientSecret = null,
      tokenEndpoint = authorizationEndpoint + STRINGS[3],
      authState = tbeServerUrl,
      refreshContentType = RefreshConfiguration.ContentType.JSON,
      scope = STRINGS[26],
      tokenType = STRINGS[4]
    )
  }

  fun initiateLogin(config: TbeMachineConfig) {
    initiateLogin(createAuthConfiguration(config))
  }

  override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
    return account as? ToolboxEnterpriseAccount
  }

  companion object {
    // string table, unpacked once from two packed blobs
    private val STRINGS: Array<String> = unpackStrings()

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      // Holds 46 entries. The cast below assumes both blobs together fill every slot.
      val strings = arrayOfNulls<String>(46)
      val count = unpack("", 30, 70, strings, 0)
      // The second blob writes from the index where the first one stopped.
      unpack("", 9, 93, strings, count)
      return strings as Array<String>
    }

    // each chunk after the first is preceded by a char holding its length
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Returns the next free index in out. Only the first chunk's length is passed in as a
      // parameter.
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        out[count++] = decode(key, mask(packed.substring(index, index + length)))
        index += length
        // Stops once the read position reaches the end of the packed text, so the last chunk has
        // no length character after it.
        if (index >= packed.length) return count
        length = packed[index].code
        index++
      }
    }

    private fun mask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only one-character chunks are changed here: their character has its lowest bit flipped.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The salt repeats every 7 characters. With key 70, character 0 is XORed with 70 xor 111 =
        // 41.
        val salt = when (i % 7) {
          0 -> 111
          1 -> 76
          2 -> 84
          3 -> 69
          4 -> 73
          5 -> 27
          else -> 1
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // Interning makes equal table entries share one String instance.
      return String(chars).intern()
    }
  }
}
