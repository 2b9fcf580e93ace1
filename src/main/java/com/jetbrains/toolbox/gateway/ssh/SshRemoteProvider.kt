/*
 * Lists SSH environments from the endpoints stored as JSON in the plugin settings and from the
 * Host aliases of the ssh config, and publishes them in environments. The list starts as Loading
 * and becomes a Value once the init coroutine has read the config. Adding and removing change the
 * stored endpoints through updateRemotes and edit the list only when it is already a Value. Stored
 * endpoints are changed under a lock on settings and rewritten only when a change reports true.
 * Auto-connect flags and the timeout are read straight from the settings store as strings.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.ssh.SshRemoteEnvironment.Companion.toUsernameHostPortString
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The SSH provider: the user's endpoints, kept in the plugin's settings store, and the `Host` aliases of the
 * user's ssh config (the settings' config path, `~/.ssh/config` by default).
 */
class SshRemoteProvider(serviceLocator: ServiceLocator) : AbstractRemoteProvider("SSH") {
  val pluginScope: CoroutineScope = serviceLocator.getService(CoroutineScope::class.java)
  val i18n: LocalizableStringFactory = serviceLocator.getService(LocalizableStringFactory::class.java)
  private val settingsStore = serviceLocator.getService(PluginSettingsStore::class.java)
  private val toolboxUi = serviceLocator.getService(ToolboxUi::class.java)
  private val environmentUiPageManager = serviceLocator.getService(EnvironmentUiPageManager::class.java)
  private val sshConfigPathProvider = SshConfigPathProvider(settingsStore, pluginScope)
  /**
   * A missing key gives empty default settings, but malformed JSON makes decodeFromString throw
   * here, in the constructor.
   */
  private val settings: SshPluginSettingsStore =
    settingsStore[SETTINGS_KEY]?.let { Json.decodeFromString<SshPluginSettingsStore>(it) } ?: SshPluginSettingsStore()

  /**
   * addEnvironment and removeEnvironment leave a Loading state untouched; only init turns it into
   * a Value.
   */
  override val environments = MutableStateFlow<LoadableState<List<SshRemoteEnvironment>>>(LoadableState.Loading)

  init {
    pluginScope.launch {
      // The config path is read once, when the list is built.
      val configPath = sshConfigPathProvider.currentConfigPath.value
      // Imported endpoints take host, port and user from the import, with usePrivateKeys false,
      // and record the config path and alias.
      val imported = serviceLocator.getService(OpenSshImportedConfigsProviderFactory::class.java).create(configPath)
        .getImportedSshConfigs().flatMap { it.configs }
        .map { Endpoint(it.sshConnectionInfo.host, it.sshConnectionInfo.port, it.sshConnectionInfo.userName, false, sshConfigPath = configPath, alias = it.alias) }
      // The user's own endpoints come first; an alias with the id of one of them is not listed again.
      val endpoints = (synchronized(settings) { settings.remotes.toList() } + imported).distinctBy { it.toUsernameHostPortString() }
      // this@SshRemoteProvider is needed because inside launch, this is the coroutine scope.
      environments.value = LoadableState.Value(endpoints.map { SshRemoteEnvironment(this@SshRemoteProvider, it, i18n) })
    }
  }

  /**
   * A setting of "30" gives 30000; a missing or non-numeric value gives null.
   */
  val timeoutMillis: Long?
    get() = settingsStore["timeoutSeconds"]?.toLongOrNull()?.times(1000)

  override val iconResource: ImageResource
    get() = sshLogo

  override val canCreateNewEnvironments: Boolean
    get() = true

  /**
   * Built on first use and then reused for every later request.
   */
  override val newEnvironmentUiPage: UiPage by lazy { SshNewEnvironmentPage(this) }

  /**
   * Stores the endpoint, then appends the environment if the list is loaded; it always returns
   * null.
   */
  fun addEnvironment(environment: SshRemoteEnvironment, settings: String?, endpoint: Endpoint, isFromImportedSshConfig: Boolean): EnvironmentError? {
    // add on a MutableList returns true, so the settings are rewritten on every call, even for an
    // endpoint already stored.
    updateRemotes { it.add(endpoint) }
    environments.update { state -> state.takeIfValue()?.let { LoadableState.Value(it.value + environment) } ?: state }
    return null
  }

  fun removeEnvironment(environment: SshRemoteEnvironment) {
    // Stored endpoints are matched by their user-host-port string against environment.id.
    // removeAll reports whether anything matched, so removing an imported alias writes nothing.
    updateRemotes { remotes -> remotes.removeAll { it.toUsernameHostPortString() == environment.id } }
    environments.update { state -> state.takeIfValue()?.let { LoadableState.Value(it.value - environment) } ?: state }
  }

  fun reportAddedEnvironment(environment: SshRemoteEnvironment) {
    // The page is scrolled to the end, where addEnvironment appended the new environment.
    environmentUiPageManager.showPluginEnvironmentsPage(scrollToLastEnvironment = true)
  }

  suspend fun reportDuplicateEnvironment(environment: SshRemoteEnvironment) {
    toolboxUi.showSnackbar("ssh-duplicate-${environment.id}", i18n.ptrl("Environment already exists"), i18n.pnotr(environment.nameFlow.value), null)
  }

  /**
   * toBoolean on a nullable string is false for null and true only for "true" in any case, so a
   * missing flag reads as false.
   */
  fun getAutoConnect(id: String): Boolean = settingsStore["autoConnect.$id"].toBoolean()

  fun setAutoConnect(id: String, autoConnect: Boolean) {
    settingsStore["autoConnect.$id"] = autoConnect.toString()
  }

  /** Keeps a user's endpoint under its new name; an imported alias is named by the ssh config. */
  fun saveAlias(endpoint: Endpoint, alias: String) {
    // The lambda is true only when a stored endpoint matches and its alias differs, so an
    // unchanged or imported endpoint writes nothing.
    updateRemotes { remotes ->
      val index = remotes.indexOfFirst { it.toUsernameHostPortString() == endpoint.toUsernameHostPortString() }
      (index >= 0 && remotes[index].alias != alias).also { if (it) remotes[index] = remotes[index].copy(alias = alias) }
    }
  }

  /** Saves the endpoints when [change] changed them. */
  private fun updateRemotes(change: (MutableList<Endpoint>) -> Boolean) = synchronized(settings) {
    // Changes and the JSON snapshot happen under the same lock, and the whole settings object is
    // written under one key.
    if (change(settings.remotes)) settingsStore[SETTINGS_KEY] = Json.encodeToString(settings)
  }

  companion object {
    private const val SETTINGS_KEY = "sshPluginSettings"
    /**
     * Loaded once per class and shared by every provider instance.
     */
    val sshLogo = jvmResourceReader().image("ssh-logo.svg")
  }
}
