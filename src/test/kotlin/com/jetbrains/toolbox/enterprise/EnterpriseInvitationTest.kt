/*
 * Drives an invitation link through enterpriseModule inside a Koin application. The downloads,
 * config manager, notifications and UI state are supplied by the test. The session serves the same
 * machine config at the link's URL and at the server's machine-config endpoint, and 404 everywhere
 * else. handle() must leave a CandidateEnterpriseConfig modal carrying the link's URL.
 * readAndValidate on that URL must then yield the company name. Notification messages are
 * collected in errors so that a failed check shows them.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.network.UntrustedCertificateHandlerImpl
import java.lang.reflect.Proxy
import java.net.URI
import java.net.URLEncoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import name.kropp.kotlinx.gettext.I18n
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * A TBE invitation link as the enterprise module handles it: the machine config it names, served
 * again by the server that config names, becomes the candidate config the join screen proposes.
 */
class EnterpriseInvitationTest {
  private val config = """{"tbeServerUrl": "http://localhost:8080/", "companyName": "Example"}"""
  /**
   * Keys are full URLs: the link's config.json and the machine-config endpoint on the tbeServerUrl
   * host. Both answer with the same config text.
   */
  private val served = mapOf("http://localhost:8080/config.json" to config, "http://localhost:8080/api/machine-config" to config)
  /**
   * Filled by the Notifications proxy and shown only in the failure message below.
   */
  private val errors = mutableListOf<String>()

  /**
   * Makes a proxy for interface T whose every call is answered by answer(methodName, args). A call
   * without arguments gets an empty array. The function is inline and reified so that
   * T::class.java is known.
   */
  private inline fun <reified T> standIn(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args ?: emptyArray()) } as T

  @Test
  fun `an invitation link's machine config, confirmed by its server, becomes the candidate config`() = runBlocking {
    // The local server: each URL answers its file, or 404.
    val session = standIn<DownloadSession> { _, args ->
      served[args[0]]?.let { DownloadResult.Downloaded(null, null, null, null, "application/json", it.length.toLong()) to it.toByteArray() }
        ?: (DownloadResult.Failed("not found", 404) to ByteArray(0))
    }
    val uiGlobalState = UIGlobalState()
    // createEagerInstances = false, so no single is built until koin.get asks for it.
    val koin = koinApplication(createEagerInstances = false) {
      modules(enterpriseModule, module {
        // Every DownloadManager call returns the same session.
        single<DownloadManager> { standIn { _, _ -> session } }
        // No organization joined yet (a proxy would load the suggestion class its methods name).
        single<EnterpriseConfigManager> {
          object : EnterpriseConfigManager {
            override val config = MutableStateFlow<EnterpriseConfig?>(null)
            override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) = error("not used")
            override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) = error("not used")
            override suspend fun leaveOrganization() = error("not used")
          }
        }
        // Each notification call stores its first argument, cast to String, in errors.
        single<Notifications> { standIn { _, args -> errors += args[0] as String } }
        single<UntrustedCertificateHandler> { UntrustedCertificateHandlerImpl() }
        single { uiGlobalState }
        single<I18n> { Gettext.fallback }
      })
    }.koin
    val invitation = koin.get<EnterpriseInvitationManager>()
    val link = URI("jetbrains://toolbox/enterprise/config?url=" + URLEncoder.encode("http://localhost:8080/config.json", Charsets.UTF_8))

    assertTrue(invitation.canHandle(link))
    invitation.handle(link)

    val candidate = assertIs<UIModalState.CandidateEnterpriseConfig>(uiGlobalState.state.value, "errors shown: $errors")
    assertEquals("http://localhost:8080/config.json", candidate.configUrl)
    // The join screen reads the candidate's URL again and proposes the organization it names.
    assertEquals("Example", invitation.readAndValidate(candidate.configUrl)?.config?.companyName)
  }
}
