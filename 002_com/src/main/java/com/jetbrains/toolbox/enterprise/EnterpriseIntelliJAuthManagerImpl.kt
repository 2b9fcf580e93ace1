/*
 * Answers authentication requests from locally running IDEs by posting a JSON result to the
 * callback URL each request carries. handleCommand runs three steps in order: it checks the
 * request token against the installed tools, builds a response with the active Enterprise
 * account's access token, custom headers and proxy settings, then delivers it. Failures while
 * building the token become an Error response that is still delivered. A request that fails the
 * check gets no callback at all.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.allHeadersFrom
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

/**
 * The manager is responsible responding to authentication requests from the IDE. On each request, it
 * verifies that the IDE that requests access is a legitimate IDE run locally in one of the installed
 * tools. Then it obtains the access token of the active Enterprise account and sends it to the IDE.
 * Additionally, it sends the proxy settings to the IDE if the proxy is used.
 */
class EnterpriseIntelliJAuthManagerImpl(
  private val toolManager: ToolManager,
  private val accountManager: AccountManager,
  private val config: EnterpriseConfigManager,
  private val downloadManager: DownloadManager,
  private val settingsManager: SettingsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val intelliJResponseManager: IntelliJResponseManager,
  private val intelliJLocalAddressInfoProvider: IntelliJLocalAddressInfoProvider,
  private val customHeaderContributors: List<CustomHeaderContributor>,
) : EnterpriseIntelliJAuthManager {

  /**
   * Only encoding happens in this class, so encodeDefaults matters most: fields left at their
   * default values are still written into the callback body.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
    encodeDefaults = true
  }

  /**
   * Handles a command from an IDE.
   */
  override suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
    // An unrecognised request returns quietly, so the IDE never receives a callback, not even an
    // error.
    if (!isTokenRequestValid(request)) return
    val response = grabEnterpriseToken()
    deliverResponse(request, response)
  }

  /**
   * Checks that the given request originated from one of the local IDEs.
   */
  private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
    // Takes a snapshot of the tool model and drops entries that cannot be turned into a tool
    // instance.
    val tools = toolManager.model.value.mapNotNull { it.value.toToolInstanceOrNull() }
    // Only whether the result is null matters; the resolved IDE info is not used further.
    val localIdeInfo = intelliJLocalAddressInfoProvider.resolve(tools, request.token)
    if (localIdeInfo == null) {
      Logger.warn("Failed to resolve local IDE with the provided token")
      return false
    }
    return true
  }

  /**
   * Obtains the access token of the active Enterprise account.
   */
  private suspend fun grabEnterpriseToken(): EnterpriseIntelliJAuthResponse {
    return try {
      // A failed check throws IllegalStateException, which reaches the Throwable branch and
      // becomes OTHER_ERROR.
      check(config.solidConfig.value != null) { "No active Enterprise organization is available." }

      val enterpriseAccountProvider = accountManager.enterprise
      val timeout = 30.toDuration(DurationUnit.SECONDS)
      // Waits up to 30 seconds for the active account flow to emit a non-null account; on timeout
      // the null turns into LoginRequiredException and so a LOGIN_REQUIRED response.
      val account = withTimeoutOrNull(timeout) {
        enterpriseAccountProvider.activeAccount.firstNotNull()
      } ?: throw LoginRequiredException("No active Enterprise Account.")

      val downloadSession = downloadManager.createSession()
      // Runs the token fetch with the download session added to the coroutine context.
      val accessToken = withContext(downloadSession) {
        enterpriseAccountProvider.getToken(account.id)
      }
      val customHeaders = allHeadersFrom(customHeaderContributors)
      // May be null, in which case the Success response carries no proxy settings.
      val proxySettings = proxySettings()

      EnterpriseIntelliJAuthResponse.Success(accessToken.accessToken, accessToken.expiresAt, customHeaders, proxySettings)
    } catch (t: LoginRequiredException) {
      Logger.warn(t, "Failed to get JetBrains IDE Services access token. Login Required.")
      EnterpriseIntelliJAuthResponse.Error(EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED, "Failed to get JetBrains IDE Services access token. ${t.message}")
    } catch (t: NetworkConnectivityException) {
      Logger.warn(t, "Failed to get JetBrains IDE Services access token. Network error.")
      EnterpriseIntelliJAuthResponse.Error(EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR, "Failed to get JetBrains IDE Services access token. ${t.message}")
    } catch (t: Throwable) {
      // Cancellation is rethrown so the coroutine stops instead of sending an OTHER_ERROR
      // response.
      if (t is CancellationException) throw t
      Logger.warn(t, "Failed to get JetBrains IDE Services access token.")
      EnterpriseIntelliJAuthResponse.Error(EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR, "Failed to get JetBrains IDE Services access token. ${t.message}")
    }
  }

  /**
   * Sends the response to the callback URL.
   * Called in the case of success and in the case of error.
   */
  private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
    try {
      // The callback token from the request is sent unchanged as the Authorization header, and
      // "Connection: close" asks that the connection not be kept alive after this single POST.
      val request = Request.Builder()
        .post(json.encodeToString(EnterpriseIntelliJAuthResponse.serializer(), resData).toRequestBody("application/json".toMediaType()))
        .url(req.callbackUrl)
        .header("User-Agent", Build.userAgent)
        .header("Authorization", req.callbackToken)
        .header("Connection", "close")
        .build()
      val call = intelliJResponseManager.httpClient.newCall(request)

      val response = call.await()
      // A successful response is closed without reading its body; a failed one has its body read
      // only for the log message.
      if (response.isSuccessful) {
        Logger.info("Delivered enterprise token to the IDE")
        response.close()
      } else {
        response.use {
          // A missing body leaves the message null, which is logged as "null".
          val message: String? = it.body?.use { rb -> rb.charStream().use { it.readText() } }
          Logger.info("Failed to deliver Enterprise token to ${request.url}. IDE response ${response.code} with message: $message")
        }
      }
    } catch (t: Throwable) {
      // Delivery errors are only logged, so handleCommand never throws and never retries.
      Logger.warn("Failed to deliver Enterprise token {}", t.message)
    }
  }

  /**
   * Finds the proxy settings.
   */
  private suspend fun proxySettings(): EnterpriseIntelliJAuthResponse.Success.ProxySettings? {
    val proxy = settingsManager.settings.value.proxy
    // Disabled sends nothing; System and Automatic resolve the proxy through a session's HTTP
    // client; HTTP and SOCKS are taken straight from the settings.
    val httpClient = when (proxy.type) {
      ProxyType.Disabled -> return null
      ProxyType.System, ProxyType.Automatic -> downloadManager.createSession().httpClient
      ProxyType.HTTP, ProxyType.SOCKS -> {
        val type = toResponseProxyType(proxy.type) ?: return null
        // Manual proxies use the host and port as configured and never carry a configuration URL.
        return EnterpriseIntelliJAuthResponse.Success.ProxySettings(type, null, proxy.host, proxy.port, proxy.auth.username, settingsManager.getProxyPassword())
      }
    }
    // The client's fixed proxy wins; otherwise the selector is asked, and if neither yields a
    // proxy no settings are sent.
    val proxyResolved = httpClient.proxy ?: trySelect(httpClient.proxySelector) ?: return null
    // We only support HTTP and SOCKS proxies.
    val address = proxyResolved.address() as? InetSocketAddress ?: return null
    // A DIRECT proxy maps to null, so a direct connection also yields no settings.
    val type = toResponseProxyType(proxyResolved.type()) ?: return null
    // Only Automatic mode passes its configuration URL along; System mode sends null.
    val configurationUrl = if (proxy.type == ProxyType.Automatic) {
      proxy.configurationUrl
    } else {
      null
    }
    // Username and password come from the stored settings even when host and port were resolved
    // through the system or automatic path.
    return EnterpriseIntelliJAuthResponse.Success.ProxySettings(type, configurationUrl, address.hostName, address.port, proxy.auth.username, settingsManager.getProxyPassword())
  }

  /**
   * Asks the selector which proxy to use for the Enterprise server URL, or for a fixed public URL
   * when no config is active, and takes the first entry. Any exception, such as a malformed server
   * URL, is logged at debug level and gives null.
   */
  private fun trySelect(selector: ProxySelector): Proxy? =
    runCatching {
      selector.select(URI(enterpriseConfigManager.solidConfig.value?.tbeServerUrl ?: "https://jetbrains.com")).firstOrNull()
    }.onFailure {
      Logger.debug(it)
    }.getOrNull()

  /**
   * Maps the settings proxy type; System, Automatic and Disabled give null.
   */
  private fun toResponseProxyType(type: ProxyType): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
    return when (type) {
      ProxyType.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
      ProxyType.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
      else -> null
    }
  }

  /**
   * Maps the resolved Java proxy type; DIRECT gives null.
   */
  private fun toResponseProxyType(type: Proxy.Type): EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType? {
    return when (type) {
      Proxy.Type.HTTP -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.HTTP
      Proxy.Type.SOCKS -> EnterpriseIntelliJAuthResponse.Success.ProxySettings.ProxyType.SOCKS
      else -> null
    }
  }
}
