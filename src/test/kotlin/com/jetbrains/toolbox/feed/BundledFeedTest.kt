package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The catalogue before any download: the feed module reads the bundled feed from the class path
 * (src/test/resources puts a one-entry feed ahead of the program's empty one, as the early entry's
 * -Dhot.classes does) and checks each entry's requirements against the program's capabilities.
 */
class BundledFeedTest {
  @Test
  fun `an entry without requirements in the bundled feed is an available tool`() {
    // No enterprise account or configuration: download links stay as the feed gives them.
    val enterprise = object : ToolboxEnterpriseAccountProvider by unused() {
      override val activeAccount = MutableStateFlow<ToolboxEnterpriseAccount?>(null)
    }
    val koin = koinApplication {
      modules(feedModule, module {
        single(named("userId")) { "user" }
        single(named("machineId")) { "machine" }
        single { RemoteOs.Linux }
        single<SettingsManager> { unused() }
        single<StorageManager> { unused() }
        // Written out: a proxy would initialize ToolboxEnterpriseMachineConfigSuggestion, whose hidden table cannot run.
        single<EnterpriseConfigManager> {
          object : EnterpriseConfigManager {
            override val config = MutableStateFlow<EnterpriseConfig?>(null)
            override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) = error("not on this path")
            override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) = error("not on this path")
            override suspend fun leaveOrganization() = error("not on this path")
          }
        }
        @Suppress("UNCHECKED_CAST")
        single<AccountManager> {
          object : AccountManager by unused() { override val providers = listOf(enterprise as AccountProvider<Account>) }
        }
        // Only a refresh downloads; the bundled feed is read when the feed is created.
        single<FeedDownloader> { unused() }
      })
    }.koin

    val tools = koin.get<FeedProvider>().feed.value.tools
    assertEquals(listOf(ToolId("hello-tool")), tools.map { it.applicationType })
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
