/*
 * Loads, repairs, stores and publishes the app's settings object, kept in the settings file and
 * the keychain. At start the file is created with defaults if it is missing or empty, then read
 * strictly. If that read fails, parseSettings rebuilds each section on its own and the result is
 * written back. Changes go through updateSettings or applyOverrides, and both end in
 * saveIfChanged, which persists, refreshes the locale and emits an (old, new) pair on changes.
 * persist moves the proxy password into the keychain and clears it from the object before writing
 * the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProxyAuthMode
import com.jetbrains.toolbox.model.DownloadConfig
import com.jetbrains.toolbox.model.AccessToken2
import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.ItemGroup2
import com.jetbrains.toolbox.model.ChannelList
import com.jetbrains.toolbox.model.DownloadSettings
import com.jetbrains.toolbox.model.NamedValue
import com.jetbrains.toolbox.model.ProxySettings
import com.jetbrains.toolbox.model.ProxyConfig
import com.jetbrains.toolbox.model.ItemSettings
import com.jetbrains.toolbox.model.Notification
import com.jetbrains.toolbox.model.UpdateOptions
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateSettings
import com.jetbrains.toolbox.model.ToggleState
import com.jetbrains.toolbox.model.UpdateConfig2
import com.jetbrains.toolbox.keychain.SecretKeychain

import java.io.File

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.tinylog.kotlin.Logger

class SettingsManager(
  val settingsFile: File,
  private val environment: LocalEntry,
  private val localeProvider: PathFinder = PathFinder(),
  private val keychain: SecretKeychain = SecretKeychain()) : SettingsProvider {
  /**
   * Replaced as a whole by loadFromFile and applyOverrides, but changed in place by updateSettings
   * and persist.
   */
  @Volatile
  private var settings = ToolboxSettings()
  /**
   * Stays null until setAccounts runs; isAccountsLoaded tells the two states apart, and
   * buildSnapshot treats null as an empty list.
   */
  @Volatile
  private var accounts: List<Item>? = null
  /**
   * saveIfChanged sends an (old, new) pair here only after the change has been written.
   */
  private val settingsChanges: RequestSender<Pair<ToolboxSettings, ToolboxSettings>> = RequestSender()

  /**
   * Any failure here is only logged, so construction still finishes and the locale is set from
   * whatever settings holds, which is the defaults if loading failed.
   */
  init {
    try {
      if (!settingsFile.exists()) {
        Logger.b("$settingsFile${STRINGS[29]}")
        saveDefaults()
      } else if (settingsFile.length() == 0L) {
        Logger.b("$settingsFile${STRINGS[1]}")
        saveDefaults()
      }
      loadFromFile()
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[44])
    }
    setupLocale(settings.notifications.locale.tag)
  }

  /**
   * Property initializers and init blocks run in source order, so this store is built only after
   * the settings have been loaded.
   */
  val updater = CertificateTrustStore(this)

  val changes: EventFlow<Pair<ToolboxSettings, ToolboxSettings>>
  get() = settingsChanges.asFlow()

  private fun saveDefaults() {
    persist()
  }

  override fun getSettings(): ToolboxSettings = settings.copy()

  val proxyPassword: String
  get() = keychain.lookupPassword(STRINGS[27]) ?: ""

  private fun loadFromFile() {
        try {
            // This strict decode is tried first; a single bad field anywhere sends the whole file
            // to the per-section recovery below.
            settings = ToolboxSettings.readerJson.decodeFromString(ToolboxSettings.serializer(), settingsFile.readText())
        } catch (e: Throwable) {
            Logger.c(STRINGS[32] + e.message)
            val backup = File(settingsFile.absolutePath + "")
            settingsFile.copyTo(backup, overwrite = true)

            // If the text is not even valid JSON, an empty object goes through parseSettings, so
            // every section takes its default; the result is written back at once.
            val raw = try { ToolboxSettings.readerJson.parseToJsonElement(settingsFile.readText()) } catch (e: Throwable) { JsonObject(emptyMap()) }
            settings = parseSettings(raw)
            persist()
        }
    }

  // Reads every section separately so that one broken value does not discard the rest of the file.
  private fun parseSettings(rawSettings: JsonElement): ToolboxSettings {
    if (rawSettings !is JsonObject) {
      return ToolboxSettings()
    }

    val itemsJsonObject = readValue(
      rawSettings,
      MapSerializer(String.serializer(), JsonObject.serializer()),
      STRINGS[14]
    )

    // Each entry is decoded with an empty path, so getNode returns the entry itself, and a broken
    // entry falls back to defaults without affecting the others.
    val itemsSettings: Map<String, ItemSettings> = itemsJsonObject
      .map { (id, jsonObject) -> id to readValue(jsonObject, ItemSettings.serializer()) }
      .toMap()
      .toMutableMap()
    val downloadSettings = readValue(rawSettings, DownloadSettings.serializer(), STRINGS[45])
    // The lambdas' fallbacks also act as defaults: a missing flag gives true, a missing
    // maxRecentProjects gives 2, and a missing proxy flag gives false.
    val overrideDefaultInstallationPath = readPrimitive(rawSettings, arrayOf(STRINGS[41]), STRINGS[15], STRINGS[22]) {
      it.booleanOrNull ?: true
    }
    val defaultInstallationPath = readPrimitive(rawSettings, arrayOf(STRINGS[47]), STRINGS[38], STRINGS[6]) {
      it.contentOrNull
    }
    val maxRecentProjects = readPrimitive(rawSettings, arrayOf(STRINGS[10]), STRINGS[38], STRINGS[6]) {
      it.intOrNull ?: 2
    }
    val channelsSettings = readValue(rawSettings, ChannelList.serializer(), STRINGS[13])
    val proxyEnabled = readPrimitive(rawSettings, arrayOf(STRINGS[31], STRINGS[42]), STRINGS[38], STRINGS[6]) {
      it.booleanOrNull ?: false
    }
    // An absent or empty value gives DISABLED; text that cannot be decoded is logged and also
    // gives DISABLED.
    val authMode = readPrimitive(rawSettings, arrayOf(STRINGS[11], STRINGS[17]), STRINGS[38], STRINGS[6]) { primitive ->
      try {
        if (primitive.contentOrNull.isNullOrEmpty()) {
          ProxyAuthMode.DISABLED
        } else {
          sharedJson.decodeFromString(ProxyAuthMode.serializer(), primitive.content)
        }
      } catch (e: Throwable) {
        Logger.b(STRINGS[21] + e.message)
        ProxyAuthMode.DISABLED
      }
    }
    val host = readPrimitive(rawSettings, arrayOf(STRINGS[11], STRINGS[5]), STRINGS[38], STRINGS[6]) {
      it.contentOrNull ?: ""
    }
    val nonProxyHosts = readPrimitive(rawSettings, arrayOf(STRINGS[11], STRINGS[19]), STRINGS[38], STRINGS[6]) {
      it.contentOrNull ?: ""
    }
    val port = readPrimitive(rawSettings, arrayOf(STRINGS[11], STRINGS[34]), STRINGS[38], STRINGS[6]) {
      // A number or a numeric string is accepted: 8080 or "8080" both give 8080, while "abc" or a
      // missing value gives 0.
      it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0
    }
    val credentials = readValue(rawSettings, NamedValue.serializer(), STRINGS[11], STRINGS[16])
    val proxySettings = ProxySettings(proxyEnabled, authMode, host, nonProxyHosts, port, credentials)
    val updateSettings = readValue(rawSettings, UpdateSettings.serializer(), STRINGS[3])
    val telemetry = readValue(rawSettings, ToggleState.serializer(), STRINGS[35])
    val terminalEmulator = readValue(rawSettings, DownloadConfig.serializer(), STRINGS[2])
    val notifications = readValue(rawSettings, Notification.serializer(), STRINGS[7])
    val updateOptions = readValue(rawSettings, UpdateOptions.serializer(), STRINGS[12])
    val updateConfig = readValue(rawSettings, UpdateConfig2.serializer(), STRINGS[8])
    val language = readValue(rawSettings, Label.serializer(), STRINGS[36])
    return ToolboxSettings(
      downloadSettings,
      overrideDefaultInstallationPath,
      defaultInstallationPath,
      maxRecentProjects,
      channelsSettings,
      itemsSettings,
      proxySettings,
      updateSettings,
      telemetry,
      terminalEmulator,
      notifications,
      updateOptions,
      updateConfig,
      language
    )
  }

  // A missing node yields the JsonNull conversion; an unreadable one is logged and falls back to it as well.
  private inline fun <T> readPrimitive(
    jsonObject: JsonObject,
    path: Array<String>,
    errorPrefix: String,
    errorSeparator: String,
    convert: (JsonPrimitive) -> T
  ): T {
    // A missing node is passed in as JsonNull, so the lambda's elvis fallback supplies the
    // default. jsonPrimitive throws on an object or array, and that case is logged and then takes
    // the same fallback.
    val node = getNodeOf(this, jsonObject, path) ?: return convert(JsonNull)
    return try {
      convert(node.jsonPrimitive)
    } catch (e: Throwable) {
      Logger.a(errorPrefix + path.joinToString("") + errorSeparator + e.message)
      convert(JsonNull)
    }
  }

  /**
   * Anything other than a JSON object at the path, a missing node included, is decoded from an
   * empty object, which gives the serializer's defaults. A decode failure is logged and gets the
   * same result.
   */
  private fun <T> readValue(jsonObject: JsonObject, serializer: KSerializer<T>, vararg path: String): T = try {
      val nodeValue = getNode(jsonObject, path)

      val result = if (nodeValue is JsonObject) {
          ToolboxSettings.readerJson.decodeFromJsonElement(serializer, nodeValue)
      } else {
          ToolboxSettings.readerJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
      }

      result
  } catch (e: Throwable) {
      Logger.a(STRINGS[20] + path.joinToString(""))
      ToolboxSettings.readerJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
  }

  private fun getNode(jsonObject: JsonObject, nodes: Array<out String>): JsonElement? {
    // A null node stays null. Once a non-object element is reached, the remaining names are
    // skipped and that element is returned.
    var currentNode: JsonElement? = jsonObject
    nodes.forEach { nodeName ->
      currentNode = when (val resolvedNode = currentNode) {
        is JsonObject -> resolvedNode.get(nodeName)
        else          -> return@forEach
      }
    }
    return currentNode
  }

  private fun persist() {
    val proxyPass = settings.proxySettings.credentials.password
    // The password is written to the keychain only when it differs from what the keychain lookup
    // returns, which avoids a needless write.
    if (proxyPass != null && proxyPass != keychain.lookupPassword(STRINGS[46])) {
      Logger.a(STRINGS[33])
      keychain.storePassword(STRINGS[27], proxyPass)
    }
    // Clearing the password also changes the in-memory settings, so later reads of the password
    // should use proxyPassword, which queries the keychain.
    settings.proxySettings.credentials.password = null
    val isHiddenFile = settingsFile.isHidden
    // On Windows, a hidden settings file gets an external command with its canonical path before
    // the write and another one after it.
    if (PlatformInfo.isWindows && isHiddenFile) {
      UrlChecker.execute(STRINGS[0], arrayOf(STRINGS[24], settingsFile.canonicalPath))
    }
    settingsFile.writeText(ToolboxSettings.writerJson.encodeToString(ToolboxSettings.serializer(), settings))
    if (PlatformInfo.isWindows && isHiddenFile) {
      UrlChecker.execute(STRINGS[40], arrayOf(STRINGS[23], settingsFile.canonicalPath))
    }
  }

  suspend fun updateSettings(updateFunc: ToolboxSettings.() -> Unit) {
    // The JSON round trip makes a deep copy. updateFunc changes nested objects in place, so a
    // shallow copy would share them and saveIfChanged would see no difference.
    val oldSettings = ToolboxSettings.writerJson.decodeFromJsonElement(ToolboxSettings.serializer(),
                    ToolboxSettings.writerJson.encodeToJsonElement(ToolboxSettings.serializer(), settings)
            )
    with(settings) { updateFunc() }
    saveIfChanged(oldSettings)
  }

  suspend fun applyOverrides(snapshot: AppSettings) {
    val jsonObject = ToolboxSettings.readerJson.encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
    val oldSettings = ToolboxSettings.readerJson.decodeFromJsonElement(ToolboxSettings.serializer(), jsonObject)

    val jsonObject2 = ToolboxSettings.readerJson.encodeToJsonElement(AppSettings.serializer(), snapshot).jsonObject

    // Top-level keys from the snapshot replace those of the current settings. Keys missing from
    // the snapshot keep their current values.
    val mutableMap = jsonObject.toMutableMap()
    for ((key, value) in jsonObject2) {
        mutableMap[key] = value
    }

    // Reparsing the merged object applies the same per-section fallbacks as file recovery, so one
    // bad override value only resets its own section.
    settings = parseSettings(JsonObject(mutableMap))
    saveIfChanged(oldSettings)
  }

  val activeToken: String?
  get() {
    if (!settings.updateSettings.enabled) {
      return null
    }
    // When updates are enabled, a stored token is preferred; otherwise the path from
    // localeProvider is returned.
    return settings.token ?: localeProvider.resolvedPath()
  }

  private val tokenFlow: RequestSender<String> = RequestSender()
  /**
   * Each pair exposes a flow for listeners and the RequestSender itself for whoever emits;
   * getTokenState hands out the sender directly.
   */
  fun getTokenFlow(): EventFlow<String> = tokenFlow.asFlow()
  fun getTokenState(): RequestSender<String> = tokenFlow

  private val urlFlow: RequestSender<String> = RequestSender()
  fun getUrlFlow(): EventFlow<String> = urlFlow.asFlow()
  fun getUrlState(): RequestSender<String> = urlFlow

  private val errorFlow: RequestSender<Unit> = RequestSender()
  fun getErrorFlow(): EventFlow<Unit> = errorFlow.asFlow()
  fun getErrorState(): RequestSender<Unit> = errorFlow

  val isAccountsLoaded: Boolean
  get() = accounts != null

  fun buildSnapshot(): AppSettings {
    // The settings are read once into a local, so a concurrent replacement cannot mix two versions
    // in one snapshot.
    val current = settings
    val proxy: ProxySettings = current.proxySettings
    // The snapshot never carries the proxy password, and the port is turned into a string, so 8080
    // becomes "8080".
    val proxyConfig = ProxyConfig(
        proxy.authMode,
        proxy.host,
        proxy.nonProxyHosts,
        proxy.port.toString(),
        NamedValue(proxy.credentials.user, null)
    )

    val itemGroup = ItemGroup2(
        current.language.selectedItem ?: "",
        accounts ?: emptyList()
    )

    val installPath: String = resolveInstallPath()
    return AppSettings(
        current.downloadSettings,
        current.overrideDefaultInstallationPath,
        current.defaultInstallationPath,
        current.maxRecentProjects,
        proxyConfig,
        current.updateSettings,
        current.telemetry,
        current.terminalEmulator,
        current.notifications,
        current.updateOptions,
        current.updateConfig,
        itemGroup,
        ServerOptions(
            installPath = installPath,
            resolvedPath = localeProvider.resolvedPath() ?: ""
        )
    )
  }

  private fun resolveInstallPath(): String {
    // The home path is removed wherever it appears: "/home/u/apps" with home "/home/u" gives
    // "/apps".
    return if (PlatformInfo.usesHomeRelativePaths) {
      val fullPath = DefaultDirs.installPath
      val home = DefaultDirs.homeDir
      fullPath.replace(home.absolutePath, "")
    } else {
      DefaultDirs.installPath
    }
  }

  suspend fun saveIfChanged(oldSettings: ToolboxSettings) {
    // The comparison uses the settings' equals. When nothing differs, there is no write, no locale
    // refresh and no event.
    if (settings != oldSettings) {
      persist()
      // The locale is set up again only when it actually changed.
      if (oldSettings.notifications.locale != settings.notifications.locale) {
        setupLocale(settings.notifications.locale.tag)
      }
      settingsChanges.send(oldSettings to settings)
    }
  }

  fun setAccounts(accounts: Map<String, AccessToken2>) {
    // The result follows the iteration order of the map's values.
    this.accounts = accounts.values.map {
      val item = it.item
      val token = it.token
      // An item is kept as it is only if its token has no error and non-empty access, refresh and
      // id tokens. Any other item is reduced to its status alone.
      when {
        token.error.isNullOrEmpty() && !token.accessToken.isNullOrEmpty() &&
          !token.refreshToken.isNullOrEmpty() && !token.idToken.isNullOrEmpty() -> item

        else -> Item(status = item.status)
      }
    }
  }

  val storeKeychain: SecretKeychain
    get() = keychain

  private companion object {
    private val STRINGS: Array<String>

    // Decodes the class string table.
    init {
      // The table is filled in two passes with different keys and starting chunk lengths. After
      // each chunk, the character that follows it gives the next chunk's length, and a pass ends
      // when the position reaches its length.
      val decoded = arrayOfNulls<String>(48)
      var count = 0
      var encoded = ""
      var length = "".length
      var chunkLength = 6
      var position = -1
      var key = 59
      var lastTable = false
      while (true) {
        position++
        decoded[count++] = decrypt(key, prepare(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = encoded[position].code
          continue
        }
        if (lastTable) {
          break
        }
        encoded = ""
        length = "".length
        chunkLength = 12
        position = -1
        key = 70
        lastTable = true
      }
      STRINGS = decoded as Array<String>
    }

    @JvmStatic
    fun getNodeOf(thisRef: SettingsManager, jsonObject: JsonObject, nodes: Array<out String>): JsonElement? {
      return thisRef.getNode(jsonObject, nodes)
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A chunk of a single character gets an extra XOR before decrypt runs.
        chars[0] = (chars[0].code xor 0x4f).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Each character is XORed with the key combined with one of seven masks, chosen by its
        // index modulo 7. The decoded string is interned.
        val mask = when (index % 7) {
          0 -> 36
          1 -> 81
          2 -> 80
          3 -> 8
          4 -> 78
          5 -> 122
          else -> 79
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
