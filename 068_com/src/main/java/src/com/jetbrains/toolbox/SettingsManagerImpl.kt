/*
 * Keeps the application's settings in a MutableStateFlow seeded from a JSON file and writes that
 * file again whenever the flow emits a new value. At startup it creates or fills a missing or
 * empty file, then decodes it strictly; if that fails, it rebuilds the settings section by section
 * from the raw JSON tree, using defaults for any section that will not decode. Saving first stores
 * a changed proxy password in the keychain, then encodes the settings with the password cleared.
 * JSON keys, log texts and keychain entry names are looked up in a string table that the companion
 * object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.settings.UISettings
import com.jetbrains.toolbox.settings.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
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
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import java.io.File
import kotlin.coroutines.CoroutineContext

internal class SettingsManagerImpl(
  val settingsFile: File,
  val storage: StorageManager,
  val keychain: Keychain,
  private val myShellPathsResolver: OSShellLaunchersPathResolver = OSShellLaunchersPathResolver(),
) : SettingsManager {

  //thread safe
  override val settings: MutableStateFlow<SelfSettings> = MutableStateFlow(loadSettingsOnStart())

  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the scope, and the IO
   * dispatcher runs the blocking file writes done by saveSettings.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

  init {
    // Persist every settings change
    launch {
      // A StateFlow hands its current value to a new collector at once, so a save also runs right
      // after startup; later values equal to the previous one are not emitted and cause no save.
      settings.collect {
        saveSettings()
      }
    }
  }

  /**
   * Each signal is exposed to listeners only through the matching slot getter below.
   */
  override val proxyCredentialsRequired = Signal<String>()

  val modalActionProgress = Signal<String>()

  val modalActionFinished = Signal<Unit>()

  override val onProxyCredentialsRequired: Slot<String> get() = proxyCredentialsRequired.slot

  override val onModalActionProgress: Slot<String> get() = modalActionProgress.slot

  override val onModalActionFinished: Slot<Unit> get() = modalActionFinished.slot

  /**
   * Gives an empty string rather than null when the keychain has no entry.
   */
  override val proxyPassword: String get() = keychain.fetchFromKeychain(STRINGS[24]) ?: ""

  val shellLinksFolderOrDefault: String? get() {
    // With shell scripts turned off there is no folder at all; otherwise the configured folder
    // wins and the resolver supplies one only when none is configured.
    if (!settings.value.shellScripts.enabled) {
      return null
    }

    return getShellLinksFolder(settings.value)
      ?: myShellPathsResolver.resolveShellLinksTargetFolder()
  }

  /**
   * Load settings from [settingsFile], creating the file when it is missing or filling it when it is empty.
   * Falls back to default settings on any error.
   */
  private fun loadSettingsOnStart(): SelfSettings {
    try {
      if (!settingsFile.exists()) {
        Logger.warn("$settingsFile${STRINGS[29]}")
        settingsFile.writeText(STRINGS[0])
      }
      else if (settingsFile.length() == 0L) {
        Logger.warn("$settingsFile${STRINGS[23]}")
        settingsFile.writeText(STRINGS[12])
      }

      // loadSettings recovers from decode errors by itself, so this catch mainly receives
      // file-system failures, including those raised during that recovery.
      return loadSettings()
    }
    catch (ex: Throwable) {
      Logger.error(ex, STRINGS[34])
      return SelfSettings()
    }
  }

  private fun loadSettings(): SelfSettings {
    try {
      // Strict decode of the whole document; any mismatch anywhere sends control into the
      // section-by-section recovery below.
      return SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
    }
    catch (ex: Throwable) {
      Logger.error("${STRINGS[38]}${ex.message}")
      val brokenFile = File(settingsFile.absolutePath + "")
      settingsFile.copyTo(brokenFile, true)

      // If the text is not valid JSON at all, an empty object is used, so every section falls back
      // to its defaults.
      val json = try {
        SelfSettings.parser.parseToJsonElement(settingsFile.readText())
      }
      catch (ex: Throwable) {
        JsonObject(emptyMap())
      }
      return loadSettingsSafe(json)
    }
  }

  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    // A root that is not an object, such as an array, cannot be read by key, so plain defaults are
    // returned.
    if (rawSettings !is JsonObject)
      return SelfSettings()
    val map = loadSafe<Map<String, JsonObject>>(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), STRINGS[7])
    // Each project is decoded on its own, so one malformed project gets defaults without
    // discarding the others; if the whole map fails to decode, loadSafe yields an empty map.
    val projects = map.entries.map { node ->
      node.key to loadSafe(node.value, ProjectSettings.serializer())
    }.toMap().toMutableMap()

    val proxyType = safePrimitiveAt(rawSettings, arrayOf(STRINGS[31], STRINGS[32])) { p ->
      try {
        // A primitive reported as null or empty, or one that fails to decode, maps to DISABLED, so
        // an unreadable proxy type never stops loading.
        if (p.isStringNullOrEmpty()) {
          ProxyType.DISABLED
        }
        else {
          jsonx.decodeFromString(ProxyType.serializer(), p.content)
        }
      }
      catch (ex: Throwable) {
        Logger.warn("${STRINGS[35]}${ex.message}")
        ProxyType.DISABLED
      }
    }

    val internal = loadSafe<InternalSettings>(rawSettings, InternalSettings.serializer(), STRINGS[30])
    // A missing or non-boolean value defaults to true, and a missing or non-integer value at the
    // next lookups gives null and 2 respectively.
    val universalAccess = safePrimitiveAt(rawSettings, arrayOf(STRINGS[33])) { it.booleanOrNull ?: true }
    val externalProtocolLinkProvider = safePrimitiveAt(rawSettings, arrayOf(STRINGS[22])) { it.contentOrNull }
    val consentVersion = safePrimitiveAt(rawSettings, arrayOf(STRINGS[2])) { it.intOrNull ?: 2 }
    val ordering = loadSafe<OrderingSettings>(rawSettings, OrderingSettings.serializer(), STRINGS[14])

    val proxy = ProxySettings(
      mode = proxyType,
      hostname = safePrimitiveAt(rawSettings, arrayOf(STRINGS[40], STRINGS[21])) { it.contentOrNull ?: "" },
      hostPort = safePrimitiveAt(rawSettings, arrayOf(STRINGS[40], STRINGS[37])) { it.contentOrNull ?: "" },
      port = safePrimitiveAt(rawSettings, arrayOf(STRINGS[40], STRINGS[25])) { p -> p.intOrNull ?: p.contentOrNull?.toIntOrNull() ?: 0 },
      auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), STRINGS[40], STRINGS[27])
    ).apply {
      // enabled is assigned only when a real boolean is present; otherwise ProxySettings keeps its
      // constructor default.
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[40], STRINGS[10])) { p -> p.booleanOrNull }?.let { enabled = it }
    }
    val shellScripts = loadSafe<ShellScriptsSettings>(rawSettings, ShellScriptsSettings.serializer(), STRINGS[1])
    val statisticsLoaded = loadSafe<StatisticsSettings>(rawSettings, StatisticsSettings.serializer(), STRINGS[26])
    val network = loadSafe<NetworkSettings>(rawSettings, NetworkSettings.serializer(), STRINGS[13])
    val ui = loadSafe<UISettings>(rawSettings, UISettings.serializer(), STRINGS[4])
    val tools = loadSafe<ToolsSettings>(rawSettings, ToolsSettings.serializer(), STRINGS[16])
    val updates = loadSafe<UpdateSettings>(rawSettings, UpdateSettings.serializer(), STRINGS[18])
    val jetBrainsAccount = loadSafe<JetBrainsAccountSettings>(rawSettings, JetBrainsAccountSettings.serializer(), STRINGS[11])
    // Arguments are positional, so their order must follow the SelfSettings constructor's
    // parameter order.
    return SelfSettings(
      internal, universalAccess, externalProtocolLinkProvider, consentVersion, ordering, projects, proxy, shellScripts,
      statisticsLoaded, network, ui, tools, updates, jetBrainsAccount
    )
  }

  /**
   * Load a part of the settings configuration.
   * If there is an error, return [serializer] reading from `{}` which means "use all defaults"
   */
  private fun <T> loadSafe(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
    try {
      // A missing node, or one that is not an object, is replaced by an empty object, which
      // decodes to the type's defaults.
      val node = getNodeSafe(obj, path)
      return SelfSettings.parser.decodeFromJsonElement(serializer, when (node) {
        is JsonObject -> node
        else -> JsonObject(emptyMap())
      })
    }
    catch (ex: Throwable) {
      Logger.debug("${STRINGS[15]}$path")
      return SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
    }
  }

  /**
   * Get node by path.
   * Never throws - function works in try-catch {} paradigm.
   * Returns null if resolution of the path is impossible.
   *
   * If resolution breaks in the middle, returns non-resolved path node.
   */
  private fun getNodeSafe(obj: JsonObject, nodes: Array<out String>): JsonElement? {
    var current: JsonElement? = obj
    for (pathPart in nodes) {
      // For path [a, b] where a holds the string "x", the loop stops at "x" and returns it, so
      // callers may receive a primitive from a shorter path than they asked for.
      if (current !is JsonObject)
        return current

      current = current[pathPart]
    }

    return current
  }

  private inline fun <T> safePrimitiveAt(node: JsonObject, path: Array<out String>, action: (JsonPrimitive) -> T): T {
    // A missing node goes straight to the action with JsonNull, so each caller's null fallback
    // supplies the default.
    val nodeSafe = getNodeSafe(node, path) ?: return action(JsonNull)
    try {
      // jsonPrimitive throws for objects and arrays; the catch then falls back to the same
      // JsonNull path.
      return action(nodeSafe.jsonPrimitive)
    }
    catch (ex: Throwable) {
      val pathName = path.joinToString("")
      Logger.debug("${STRINGS[36]}${pathName}${STRINGS[3]}${ex.message}")
      return action(JsonNull)
    }
  }

  fun serializeSettings(): String {
    val settingsCopy = settings.value
    // The password is set to null before encoding so the written file holds no password;
    // saveSettings has already put it in the keychain.
    settingsCopy.proxy.auth.password = null

    return SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settingsCopy)
  }

  /**
   * Save toolbox settings.
   * The proxy password is kept in the keychain instead of the settings file.
   */
  fun saveSettings() {
    // The keychain is written only when the password differs from the stored one, so unchanged
    // settings do not rewrite the keychain on every save.
    settings.value.proxy.auth.password?.let { password ->
      if (password != keychain.fetchFromKeychain(STRINGS[19])) {
        Logger.debug(STRINGS[28])
        keychain.writeToKeychain(STRINGS[19], password)
      }
    }

    // On Windows the file's attributes are set back to normal before the file is overwritten.
    if (OS.isWindows()) {
      Win32Integration.setFileAttributesNormal(settingsFile)
    }
    settingsFile.writeText(serializeSettings())
  }

  companion object {
    // Strings are stored encoded and decoded once when the class is loaded
    private val STRINGS: Array<String> = buildStrings()

    /**
     * The table has 41 slots. Each blob is read as chunks: the first chunk length is set before
     * the loop, and after each chunk the next character gives the length of the following chunk.
     * When one blob is used up, the second blob is read with its own key and starting length, and
     * the lastBlob flag ends the loop after that.
     */
    private fun buildStrings(): Array<String> {
      val table = arrayOfNulls<String>(41)
      var count = 0
      var blob = ""
      var length = "".length
      var chunk = 2
      var index = -1
      var key = 63
      var lastBlob = false
      while (true) {
        index++
        table[count++] = decode(key, toChars(blob.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = blob[index].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        length = "".length
        chunk = 20
        index = -1
        key = 111
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A chunk of one character has that character XORed with 0x56 before decode runs.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Every character is XORed with the key combined with one of seven masks, chosen by
        // position modulo 7, so the mask cycle starts again every seven characters.
        val mask = when (i % 7) {
          0 -> 10
          1 -> 72
          2 -> 44
          3 -> 43
          4 -> 36
          5 -> 88
          else -> 86
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }

}
