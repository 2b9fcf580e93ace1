/*
 * Builds a Koin container from the program's network and enterprise account modules plus test
 * bindings: settings, paths and a file keychain under a temporary home, clocks, a scope, and an
 * enterprise config that names a local HTTP server. Each test draws a download manager or account
 * provider from that container. The second test stores a token the server rejects, loads the
 * account, then makes an authenticated request and checks that the token was refreshed along the
 * way.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.keychain.InsecureKeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.network.BlockingCalls
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Requests to the organisation's server through the download manager and the enterprise account as the program's
 * modules bind them, against a local server that refreshes `refresh-1` to `access-2` and serves `/api/tools` only
 * to `access-2`.
 */
class EnterpriseServerRequestsTest {
  private val home = Files.createTempDirectory("tbx-enterprise")
  /**
   * Port 0 lets the system choose a free loopback port, which base reads back from the started
   * server.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/api/login/refresh") { exchange ->
      val refreshed = exchange.requestBody.readBytes().decodeToString().contains("\"refresh-1\"")
      val body = if (refreshed) """{"access_token": "access-2", "refresh_token": "refresh-2", "token_type": "Bearer"}""" else "{}"
      exchange.sendResponseHeaders(if (refreshed) 200 else 400, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    createContext("/api/tools") { exchange ->
      val allowed = exchange.requestHeaders.getFirst("Authorization") == "Bearer access-2"
      // An allowed call gets the two-byte body {}. Otherwise the length -1 sends the 401 with no
      // body.
      exchange.sendResponseHeaders(if (allowed) 200 else 401, if (allowed) 2 else -1)
      exchange.responseBody.use { if (allowed) it.write("{}".toByteArray()) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  private val scope = CoroutineScope(SupervisorJob())

  /**
   * With createEagerInstances false, bindings are created only when first requested.
   */
  private val koin = koinApplication(createEagerInstances = false) {
    modules(networkModule, accountsEnterpriseModule, accountsEnterpriseKeychainAuthManagerModule, module {
      single<SettingsManager> {
        object : SettingsManager {
          override val settings = MutableStateFlow(SelfSettings())
          override var proxyPassword = ""
          override var apiKeyHeaderValue = ""
          override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
        }
      }
      single<WellKnownPaths> {
        // A dynamic proxy answers each WellKnownPaths call with the temporary home, except
        // toString, so every location the modules ask for lies under it.
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WellKnownPaths::class.java)) { _, method, _ ->
          if (method.name == "toString") "paths under $home" else home.toOkioPath()
        } as WellKnownPaths
      }
      single(named("cacerts")) { home.resolve("cacerts").toOkioPath() }
      single { UIGlobalState() }
      single { FileSystem.SYSTEM }
      single<kotlinx.datetime.Clock> { kotlinx.datetime.Clock.System }
      single<kotlin.time.Clock> { kotlin.time.Clock.System }
      single { scope }
      single<Keychain> { KeychainImpl(InsecureKeychainBackend(home.resolve(".securestorage").toFile())) }
      factory { ClientProvider(get(), SecurityCodeProvider()) }
      single<EnterpriseConfigManager> {
        object : EnterpriseConfigManager {
          /**
           * The machine config names the local server as the organisation's server, so account
           * requests and token refreshes go to it.
           */
          val machineConfig = TbeMachineConfigFactory.fromConfigData("""{"tbeServerUrl": "$base", "companyName": "Example"}""".toByteArray())
          override val config = MutableStateFlow<EnterpriseConfig?>(EnterpriseConfig(machineConfig, false, home.toOkioPath()))
          override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) = error("not used")
          override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) = error("not used")
          override suspend fun leaveOrganization() = error("not used")
        }
      }
    })
  }.koin

  @AfterTest
  fun stop() {
    // Stops what construction started: the container, the scope its bindings run in, and the
    // server, with no wait.
    koin.close()
    scope.cancel()
    server.stop(0)
  }

  @Test
  fun `a request on the session's blocking path completes`(): Unit = runBlocking {
    // Runs the post in the BlockingCalls context. The body carries refresh-1, so the server
    // answers 200 and the result should be Downloaded; the bytes are shown as the message if it is
    // not.
    val (result, bytes) = withContext(BlockingCalls) {
      koin.get<DownloadManager>().createSession().post("$base/api/login/refresh", JsonObject(mapOf("refresh_token" to JsonPrimitive("refresh-1"))))
    }
    assertIs<DownloadResult.Downloaded>(result, bytes.decodeToString())
  }

  @Test
  fun `after a restart the token refresh completes while the authenticated request that asked for it waits`(): Unit = runBlocking {
    // The token a previous run stored; this run has not refreshed it yet.
    val account = ToolboxEnterpriseAccount(id = "user-1", fullName = "User One", tbeServerUrl = base)
    // The manager bound under the enterprise qualifier is the one the account provider reads
    // tokens from.
    koin.get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise"))
      .store(account.id, OAuthSecureToken("access-1", "refresh-1", null, "Bearer", null))
    val provider = koin.get<ToolboxEnterpriseAccountProvider>()
    provider.tryLoadAccounts(listOf(account))
    // Waits until the provider has an active account, so the request below is made with its token.
    withTimeout(10.seconds) { provider.activeAccount.first { it != null } }

    // The server refuses access-1, so this succeeds only if the session obtains access-2 from the
    // refresh endpoint and repeats the request. The timeout turns a hang into a failure.
    val (result, _) = withTimeout(30.seconds) { koin.get<DownloadManager>().createSession().getAsync("$base/api/tools", 0L) }
    assertIs<DownloadResult.Downloaded>(result)
    // The provider now holds the refreshed token.
    assertEquals("Bearer access-2", provider.getAuth(account.id).header)
  }
}
