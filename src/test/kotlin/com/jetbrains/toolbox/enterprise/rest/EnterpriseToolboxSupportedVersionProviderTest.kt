/*
 * Tests EnterpriseToolboxSupportedVersionProvider against a Server class that is both download
 * manager and session. Server answers every GET with one fixed result and records each URL. The
 * request goes to the machine config's tbeServerUrl. The success case checks both the parsed
 * BuildNumber and the single URL requested. A NotConnected result, a 500, a null version or a null
 * organization config must each make getMinimumSupportedVersion throw IllegalStateException.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.FileDownloader
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Path
import okio.Path.Companion.toPath

/**
 * The organization's minimum supported Toolbox version is what its server answers; when the answer
 * can't be had, the check is refused rather than passed.
 */
class EnterpriseToolboxSupportedVersionProviderTest {
  /**
   * Parsed once from JSON bytes, with only tbeServerUrl and companyName set.
   */
  private val machineConfig = TbeMachineConfigFactory.fromConfigData(
    """{"tbeServerUrl": "https://ides.example.test", "companyName": "Example"}""".toByteArray()
  )

  /**
   * Exposes a fixed config, which may be null; the other members throw if called.
   */
  private class ConfigManager(config: EnterpriseConfig?) : EnterpriseConfigManager {
    override val config: StateFlow<EnterpriseConfig?> = MutableStateFlow(config)
    override fun watchConfigFilesForChanges(filewatcher: com.jetbrains.toolbox.common.io.FileSystemWatcher) = error("not used")
    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) = error("not used")
    override suspend fun leaveOrganization() = error("not used")
  }

  /** The server's side: what each request to the version endpoint gets back. */
  private class Server(private val answer: Pair<DownloadResult, ByteArray>) : DownloadManager, DownloadSession {
    val requested = mutableListOf<String>()
    override suspend fun createSession(): DownloadSession = this
    /**
     * Every URL gets the same answer, whatever timeout, progress, tag or flags are passed.
     */
    override suspend fun getAsync(url: String, timeout: Long, parentProgress: ActionProgress?, tag: String?, isJson: Boolean, addPortToSha: Boolean): Pair<DownloadResult, ByteArray> {
      requested += url
      return answer
    }
    /**
     * Uses DownloadSession's companion as the context key, as a session element needs.
     */
    override val key: CoroutineContext.Key<*> get() = DownloadSession
    override val downloadDirectory: Path get() = "unused".toPath()
    override suspend fun cleanupDownloadDirectory(force: Boolean) = error("not used")
    override val networkDownloadTimeout: Duration get() = error("not used")
    override val fileDownloader: FileDownloader get() = error("not used")
    override suspend fun createNewRequest(urlStr: String, header: String?, value: String?, silent: Boolean, isJson: Boolean): Request.Builder = error("not used")
    override val httpClient: OkHttpClient get() = error("not used")
    override suspend fun post(url: String, requestBody: JsonObject, customHeaders: Map<String, String>, isJson: Boolean) = error("not used")
    override suspend fun post(url: String, requestBody: Map<String, String>, customHeaders: Map<String, String>, isJson: Boolean, silent: Boolean) = error("not used")
  }

  /**
   * The length is body.length, which equals the byte count for these ASCII bodies.
   */
  private fun downloaded(body: String) =
    DownloadResult.Downloaded(null, null, null, null, "application/json", body.length.toLong()) to body.toByteArray()

  /**
   * By default the provider sees the parsed machine config, with false and the file path passed as
   * they stand. Passing null models a machine with no organization.
   */
  private fun provider(server: Server, config: EnterpriseConfig? = EnterpriseConfig(machineConfig, false, "enterprise-config.json".toPath())) =
    EnterpriseToolboxSupportedVersionProvider(server, ConfigManager(config))

  @Test
  fun `the minimum supported version is the one the organization's server answers`() = runBlocking {
    val server = Server(downloaded("""{"minSupportedVersion": "2.6.1.40000", "other": 1}"""))

    assertEquals(BuildNumber("2.6.1.40000"), provider(server).getMinimumSupportedVersion())
    // One request only, to /api/toolbox/version under tbeServerUrl with no doubled slash.
    assertEquals(listOf("https://ides.example.test/api/toolbox/version"), server.requested)
  }

  @Test
  fun `no answer, an answer without a version or no organization refuses the check`() = runBlocking<Unit> {
    assertFailsWith<IllegalStateException> {
      // No connection at all.
      provider(Server(DownloadResult.NotConnected("offline") to ByteArray(0))).getMinimumSupportedVersion()
    }
    assertFailsWith<IllegalStateException> {
      // The server answers with HTTP 500.
      provider(Server(DownloadResult.Failed("Internal Server Error", 500) to ByteArray(0))).getMinimumSupportedVersion()
    }
    assertFailsWith<IllegalStateException> {
      // The answer parses, but the version is null.
      provider(Server(downloaded("""{"minSupportedVersion": null}"""))).getMinimumSupportedVersion()
    }
    assertFailsWith<IllegalStateException> {
      // No organization config, so there is no server to ask; the answer given doesn't matter.
      provider(Server(downloaded("{}")), config = null).getMinimumSupportedVersion()
    }
  }
}
