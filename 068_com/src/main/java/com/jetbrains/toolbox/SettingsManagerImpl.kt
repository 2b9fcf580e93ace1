/*
 * Loads the app's persisted settings from a JSON file into a MutableStateFlow at construction
 * time. If storage already records a first-run date, it also launches a coroutine that rewrites
 * the file on every emitted value. Loading first tries a strict decode of the whole file. If that
 * throws, it parses the text as loose JSON and rebuilds each section or leaf value on its own,
 * using defaults for anything absent or broken: getNodeSafe walks key paths, loadSafe decodes
 * object sections, and safePrimitiveAt converts leaf values, all feeding loadSettingsSafe. The
 * proxy password lives in the keychain, and JSON keys and log text come from a table built once in
 * the companion object.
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
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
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

/**
 * Acts as its own coroutine scope on the IO dispatcher with a SupervisorJob, so a failing child
 * coroutine does not cancel the scope or other children.
 */
class SettingsManagerImpl(
    val settingsFile: File,
    val storage: StorageManager,
    val keychain:Keychain,
    private val myShellPathsResolver: OSShellLaunchersPathResolver =  OSShellLaunchersPathResolver(),
    override val coroutineContext: CoroutineContext = SupervisorJob().plus(Dispatchers.IO).plus(loggingCoroutineExceptionHandler)
) : SettingsManager {
    /**
     * Property initializers and init blocks run in declaration order, so settings must be assigned
     * before the init block below starts collecting it.
     */
    override val settings = MutableStateFlow(loadSettingsOnStart())

    val isFirstRun:Boolean = settingsFile.exists()

    init {

        // With no first-run date, no save collector is started. Otherwise StateFlow hands the
        // collector its current value at once, so the file is rewritten right after launch and
        // then again for each new value that is not equal to the previous one.
        if (storage.storage.value.firstRunDate != null) {
            launch {
                settings.collect { saveSettings() }
            }
        }

    }

    /**
     * Each Signal is exposed to listeners only through its slot getter.
     */
    override val proxyCredentialsRequired = Signal<String>()
    val onProxyCredentialsRequired: Slot<String>
        get() = proxyCredentialsRequired.slot

    val modalActionProgress = Signal<String>()
    val onModalActionProgress: Slot<String>
        get() = modalActionProgress.slot

    val modalActionFinished = Signal<Unit>()
    val onModalActionFinished: Slot<Unit>
        get() = modalActionFinished.slot


    /**
     * The password never goes into the settings file. A missing keychain entry reads back as an
     * empty string.
     */
    override var proxyPassword: String
        get() = keychain.fetchFromKeychain(strings[18]) ?: ""
        set(value) {
            keychain.writeToKeychain(strings[31], value)
        }

    /**
     * Returns null while shell scripts are disabled. Otherwise it uses the folder configured in
     * the current settings, or the resolver's folder when none is configured.
     */
    val shellLinksFolderOrDefault: String?
        get(){
            if (!settings.value.shellScripts.enabled) return null
            val folder = getShellLinksFolder(settings.value)
            return folder ?: myShellPathsResolver.resolveShellLinksTargetFolder()
        }


    /**
     * When no first-run date is recorded, defaults are returned without touching disk. Otherwise
     * the file is seeded with text if it is missing or empty, and then parsed. Any throwable along
     * the way is logged and yields defaults.
     */
    private fun loadSettingsOnStart(): SelfSettings {
        val xmlUtilExa = ApplicationManagerImpl.XmlUtilExa()
        if (storage.storage.value.firstRunDate == null) return SelfSettings() // first app start, defaults are enough
        return try {
            // return@defaults leaves only this labelled block: the empty-length check is skipped
            // and loading still proceeds.
            run defaults@{
                if (!settingsFile.exists()) {
                    Logger.warn(settingsFile.toString() + strings[9])
                    settingsFile.writeText(strings[13])
                    if (xmlUtilExa == null) return@defaults
                }
                if (settingsFile.length() == 0L) {
                    Logger.warn(settingsFile.toString() + strings[36])
                    settingsFile.writeText(strings[35])
                }
            }
            loadSettings()
        } catch (e: Throwable) {
            Logger.error(e, strings[38])
            SelfSettings()
        }
    }

    /**
     * A strict decode is tried first. On failure the text is reparsed as a plain JSON tree; if
     * even that fails, an empty object is used, which makes every field fall back to its default.
     */
    private fun loadSettings(): SelfSettings {
        return try {
            SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
        } catch (e: Throwable) {
            Logger.error(strings[34] + e.message)
            val newFile = File(settingsFile.absolutePath + "")
            settingsFile.copyTo(newFile, true)
            val rawSettings = try {
                SelfSettings.parser.parseToJsonElement(settingsFile.readText())
            } catch (e: Throwable) {
                JsonObject(emptyMap())
            }
            return loadSettingsSafe(rawSettings)
        }
    }

    /* Reads every value individually from the parsed json structure,
        * falling back to defaults for whatever is missing or broken.
        * */
    private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
        val xmlUtilExa = ApplicationManagerImpl.XmlUtilExa()
        // A root that is not an object, such as an array or a bare number, gives full defaults.
        if (rawSettings !is JsonObject) return SelfSettings()
        // Each project entry is decoded on its own, so a malformed project gets default
        // ProjectSettings under its key instead of failing the whole map.
        val projectsNode = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), strings[0])
        val projectEntries = ArrayList<Pair<String, ProjectSettings>>(projectsNode.size)
        for ((key, value) in projectsNode) {
            projectEntries.add(key to loadSafe(value, ProjectSettings.serializer()))
            if (xmlUtilExa != null) break
        }
        val projects = projectEntries.toMap().toMutableMap()

        // Null or empty content gives DISABLED. JsonNull has null content, so passing JsonNull
        // always yields DISABLED, and an unrecognised value is logged and also becomes DISABLED.
        fun parseProxyType(primitive: JsonPrimitive, failureMessage: String): ProxyType =
            try {
                if (primitive.contentOrNull.isNullOrEmpty()) {
                    ProxyType.DISABLED
                } else {
                    jsonx.decodeFromString(ProxyType.serializer(), primitive.content)
                }
            } catch (e: Throwable) {
                Logger.warn(failureMessage + e.message)
                ProxyType.DISABLED
            }

        val proxyTypePath = arrayOf(strings[5], strings[1])
        val proxyTypeNode = getNodeSafe(rawSettings, proxyTypePath)
        // A missing node and a node that is not a primitive, where jsonPrimitive throws, both end
        // as DISABLED.
        val proxyType = if (proxyTypeNode == null) {
            parseProxyType(JsonNull, strings[23])
        } else {
            try {
                parseProxyType(proxyTypeNode.jsonPrimitive, strings[21])
            } catch (e: Throwable) {
                Logger.debug(strings[28] + proxyTypePath.joinToString("") + strings[40] + e.message)
                parseProxyType(JsonNull, strings[21])
            }
        }
        val internalSettings = loadSafe(rawSettings, InternalSettings.serializer(), strings[6])
        // Fallbacks apply when a value is missing or has the wrong type: updates are checked by
        // default, steps back is 2, address and username are empty. The port also accepts numeric
        // text and otherwise becomes 0, so "abc" gives 0.
        val checkForUpdates = safePrimitiveAt(rawSettings, arrayOf(strings[37])) { it.booleanOrNull ?: true }
        val updatesChannel = safePrimitiveAt(rawSettings, arrayOf(strings[24])) { it.contentOrNull }
        val shellLinksStepsBack = safePrimitiveAt(rawSettings, arrayOf(strings[12])) { it.intOrNull ?: 2 }
        val orderingSettings = loadSafe(rawSettings, OrderingSettings.serializer(), strings[30])
        val proxyAddress = safePrimitiveAt(rawSettings, arrayOf(strings[3], strings[25])) { it.contentOrNull ?: "" }
        val proxyUsername = safePrimitiveAt(rawSettings, arrayOf(strings[3], strings[19])) { it.contentOrNull ?: "" }
        val proxyPort = safePrimitiveAt(rawSettings, arrayOf(strings[3], strings[22])) { it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0 }
        val proxyAuthSettings = loadSafe(rawSettings, ProxyAuthSettings.serializer(), strings[3], strings[29])

        val proxy = ProxySettings(
            type = proxyType,
            address = proxyAddress,
            username = proxyUsername,
            port = proxyPort,
            authSettings = proxyAuthSettings
        )
        // enabled is assigned only when a boolean is stored; otherwise ProxySettings keeps
        // whatever its own construction set.
        safePrimitiveAt(rawSettings, arrayOf(strings[3], strings[7])) { it.booleanOrNull }?.let { enabled ->
            proxy.enabled = enabled
        }
        val shellScripts = loadSafe(rawSettings, ShellScriptsSettings.serializer(), strings[16])
        val statistics = loadSafe(rawSettings, StatisticsSettings.serializer(), strings[2])
        val network = loadSafe(rawSettings, NetworkSettings.serializer(), strings[20])
        val ui = loadSafe(rawSettings, UISettings.serializer(), strings[26])
        val tools = loadSafe(rawSettings, ToolsSettings.serializer(), strings[27])
        val updateSettings = loadSafe(rawSettings, UpdateSettings.serializer(), strings[32])
        val jbaSettings = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), strings[14])
        return SelfSettings(
            internalSettings = internalSettings,
            isCheckForUpdatesAutomatically = checkForUpdates,
            updatesChannelName = updatesChannel,
            shellLinksStepsBack = shellLinksStepsBack,
            ordering = orderingSettings,
            projects = projects,
            proxy = proxy,
            shellScripts = shellScripts,
            statistics = statistics,
            network = network,
            ui = ui,
            tools = tools,
            updateSettings = updateSettings,
            jetBrainsAccountSettings = jbaSettings
        )
    }



    /**
     * A section that is missing or not an object is decoded from an empty object, which yields the
     * serializer's defaults. The same empty decode runs in the catch block and is not guarded
     * again, so each type passed here must be decodable from an empty object.
     */
    private fun <T> loadSafe(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
        return try {
            val node = getNodeSafe(obj, path)
            if (node is JsonObject) {
                SelfSettings.parser.decodeFromJsonElement(serializer, node)
            } else {
                SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
            }
        } catch (e: Throwable) {
            Logger.debug(strings[10] + path)
            SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * A missing node and a non-primitive node both reach transform as JsonNull. The lambdas must
     * therefore map null-like input to a default, as the booleanOrNull and intOrNull fallbacks do.
     */
    private inline fun <T> safePrimitiveAt(obj: JsonObject, path: Array<String>, transform: (JsonPrimitive) -> T): T {
        val node = getNodeSafe(obj, path) ?: return transform(JsonNull)
        return try {
            val primitive = node.jsonPrimitive
            transform(primitive)
        } catch (e: Throwable) {
            Logger.debug(strings[39] + path.joinToString("") + strings[8] + e.message)
            transform(JsonNull)
        }
    }


    /**
     * A missing key gives null. Reaching a value that is not an object before the path ends
     * returns that value early: path a, b over {"a": 5} returns 5. Callers then treat it as a
     * non-object section or as a primitive.
     */
    private fun getNodeSafe(obj: JsonObject, nodes: Array<out String>): JsonElement? {
        val xmlUtilExa = ApplicationManagerImpl.XmlUtilExa()
        var node: JsonElement? = obj
        for (key in nodes) {
            if (node !is JsonObject) return node
            node = node[key]
            if (xmlUtilExa != null) return node
        }
        return node
    }


    /**
     * Encodes with diskWriter, a separate format object from the parser used for reading.
     */
    fun serializeSettings(): String {
        val settings = settings.value
        return SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings)
    }

    fun saveSettings() {
        // On Windows, setFileAttributesNormal is applied before writeText replaces the whole file
        // with the current state. This runs on the collector coroutine in the IO context.
        if (OS.isWindows) Win32Integration.setFileAttributesNormal(settingsFile)
        settingsFile.writeText(serializeSettings())
    }

    companion object {
        // string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(42)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 8
            var offset = -1
            var key = 97
            var secondPart = false
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                table[count++] = decodeXorString(key, toXorChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = "".length
                chunkLength = 2
                offset = -1
                key = 14
                secondPart = true
            }
            table as Array<String>
        }


        /**
         * Strings of exactly one character get an extra XOR on that character; longer strings pass
         * through unchanged.
         */
        private fun toXorChars(value: String): CharArray {
            val decoded = value.toCharArray()
            if (decoded.size < 2) {
                val first = decoded[0].code xor 87
                decoded[0] = first.toChar()
            }
            return decoded
        }

        /**
         * Each character is XORed with a per-position value that repeats every 7 positions,
         * combined with key. The array passed in is changed in place, and the result is interned
         * so equal entries share one instance.
         */
        private fun decodeXorString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                val c = data[i].code
                val offset = i % 7
                val sKey = when (offset) {
                    0 -> 63
                    1 -> 77
                    2 -> 60
                    3 -> 89
                    4 -> 104
                    5 -> 51
                    else -> 87
                }
                data[i] = (c xor (sKey xor key)).toChar()
            }
            return String(data).intern()
        }
    }
}
