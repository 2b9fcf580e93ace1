/*
 * Wires the proxy settings view model from settingsViewModelModule to a real SettingsManagerImpl,
 * using JSON files in a temporary directory and an in-memory keychain. After type, host and port
 * are edited, the settings still report the Disabled proxy. Once save is called, the settings file
 * is polled until it holds the HTTP proxy on port 3128. The scope shared by storage, settings and
 * model is cancelled in finally.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class LocalProxySettingsViewModelTest {
  /**
   * A fresh temporary directory holds this instance's storage and settings files.
   */
  private val directory = Files.createTempDirectory("toolbox-proxy-settings")

  /**
   * Keeps secrets in a map keyed by service and key; a miss answers NotFound.
   */
  private class MemoryKeychain : Keychain {
    private val secrets = mutableMapOf<String, String>()
    override val backend = "memory"
    override suspend fun writeToKeychain(key: String, secret: String, service: String) {
      secrets["$service/$key"] = secret
    }
    override suspend fun fetchFromKeychain(key: String, service: String): LookupResult<String> =
      secrets["$service/$key"]?.let { LookupResult.Found(it) } ?: LookupResult.NotFound("not found")
  }

  /**
   * Proxy for an interface the path must not touch; any call throws with the method's name.
   */
  private inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> error("${method.name} is not used here") } as T

  @Test
  fun `a proxy edited on the settings screen is written only when saved`() = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val storageManager = StorageManagerImpl(directory.resolve(".storage.json").toOkioPath(), false, true, FileSystem.SYSTEM, scope)
      val settingsStorage = SettingsStorage(directory.resolve(".settings.json").toOkioPath(), FileSystem.SYSTEM)
      val settingsManager = SettingsManagerImpl(settingsStorage, storageManager, MemoryKeychain(), scope)
      val koin = koinApplication {
        modules(settingsViewModelModule, module {
          single<SettingsManager> { settingsManager }
          single<OSIntegrationManager> { unused() }
          single<StatisticsManager> { unused() }
          single { scope }
        })
      }.koin
      // The model is resolved with the scope passed as a parameter, besides the single scope bound
      // in the module.
      val model = koin.get<SettingsViewModel.Proxy.Transactional> { parametersOf(scope) }

      model.onProxyTypeChange(SettingsViewState.Proxy.Type.HTTP)
      model.onHostChange("proxy.internal")
      model.onPortChange("3128")
      assertEquals("proxy.internal", model.state.value?.host)
      // Edits so far live only in the model's state; the manager still reports the default
      // Disabled type.
      assertEquals(ProxyType.Disabled, settingsManager.settings.value.proxy.type)

      model.save(true)

      // The write lands on the scope asynchronously, so the file is re-read every 20 ms for up to
      // 10 s until type, host and port all match.
      withTimeout(10.seconds) {
        while (settingsStorage.readSettings().proxy.let { it.type != ProxyType.HTTP || it.host != "proxy.internal" || it.port != 3128 }) delay(20)
      }
    } finally {
      scope.cancel()
    }
  }
}
