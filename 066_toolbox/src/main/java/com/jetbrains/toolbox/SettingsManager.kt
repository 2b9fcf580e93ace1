/*
 * Keeps the application settings in memory, loads them from a JSON file and writes them back, and
 * announces changes. On construction it writes a default file if the file is missing or empty,
 * then loads it. If strict decoding fails, it falls back to reading the raw JSON node by node,
 * giving a default to each absent or malformed part, and saves the result. Changes go through
 * update or applyState. Each takes a separate snapshot, changes or replaces the settings, and
 * hands the snapshot to emitChange, which saves, reapplies the locale and emits an (old, new) pair
 * only when the value actually differs.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.a.MapSerializer
import c.b.a.serializer
import c.b.e.JsonElement
import c.b.e.JsonNull
import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.booleanOrNull
import c.b.e.contentOrNull
import c.b.e.intOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.serialization.Account
import com.jetbrains.toolbox.serialization.AccountSettings
import com.jetbrains.toolbox.serialization.ApplicationSettings
import com.jetbrains.toolbox.serialization.Appearance
import com.jetbrains.toolbox.serialization.AppLists
import com.jetbrains.toolbox.serialization.Attribute
import com.jetbrains.toolbox.serialization.ExperimentalSettings
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.NetworkConfig
import com.jetbrains.toolbox.serialization.NetworkSettings
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxySettings
import com.jetbrains.toolbox.serialization.ServerConfig
import com.jetbrains.toolbox.serialization.SessionCredentials
import com.jetbrains.toolbox.serialization.ToggleState
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UpdateOptions
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.kotlin.Logger

class SettingsManager(
    private val settingsFile: File, 
    private val environment: LicenseStore,
    private val deviceIdProvider: PathResolver = PathResolver(),
    private val keychainStore: KeychainStore = KeychainStore()
) : SettingsStore3 {
    /**
     * Volatile makes each reassignment visible to other threads; update changes this object in
     * place rather than reassigning it.
     */
    @Volatile
    private var settings: ToolboxSettings = ToolboxSettings()
    /**
     * Null until setAccounts runs; hasAccounts reports exactly this, and buildState treats null as
     * an empty list.
     */
    @Volatile
    private var accounts: List<Account>? = null
    /**
     * Receives (old, new) pairs from emitChange, and only when the settings changed.
     */
    private val settingsChanges = EventBus<Pair<ToolboxSettings, ToolboxSettings>>()

    /**
     * Kotlin runs initializers in declaration order, so this block runs before settingsBridge and
     * the three flows below exist; load, save and createDefault touch none of them.
     */
    init {
        try {
            if (!settingsFile.exists()) {
                Logger.b("$settingsFile${strings[6]}")
                createDefault()
            } else if (settingsFile.length() == 0L) {
                Logger.b("$settingsFile${strings[22]}")
                createDefault()
            }

            load()
        } catch (ex: Throwable) {    
            Logger.error(ex, strings[20])
        }
        setupLocale(settings.getWindowSettings().getLocale().getTag())
    }

    /**
     * Gets this while the three buses declared after it are still unset.
     */
    private val settingsBridge: CertificateTrustManager = CertificateTrustManager(this)
    private val idFlow = EventBus<String>()
    private val nameFlow = EventBus<String>()
    private val refreshFlow = EventBus<Unit>()

    val settingsChangesFlow: EventStream<Pair<ToolboxSettings, ToolboxSettings>> get() = settingsChanges.stream()
    val settingsFlow: CertificateTrustManager get() = settingsBridge
    val file: File get() = settingsFile
    val idStateFlow: EventStream<String> get() = idFlow.stream()
    /**
     * Each of id, name and refresh exposes both its stream and the bus itself, so outside code can
     * emit on them.
     */
    val mutableIdFlow: EventBus<String> get() = idFlow
    val nameStateFlow: EventStream<String> get() = nameFlow.stream()
    val mutableNameFlow: EventBus<String> get() = nameFlow
    val refreshStateFlow: EventStream<Unit> get() = refreshFlow.stream()
    val mutableRefreshFlow: EventBus<Unit> get() = refreshFlow
    val keychain: KeychainStore get() = keychainStore

    /**
     * Returns a copy, not the live object that update mutates in place.
     */
    override fun snapshot(): ToolboxSettings = this.settings.copy()
    
    val hasAccounts: Boolean get() = accounts != null

    /**
     * Empty string when the keychain holds no entry.
     */
    val readSecret: String get() = keychainStore.load(strings[0]) ?: ""

    /**
     * Null whenever the proxy is disabled; otherwise the stored id, else the path from
     * deviceIdProvider.
     */
    val userId: String? 
        get() = if (!settings.getProxy().isEnabled()) null else settings.getId() ?: deviceIdProvider.getResolvedPath()

    /**
     * Under WSL every occurrence of the home path is removed, e.g. data dir /home/u/.x with home
     * /home/u gives /.x.
     */
    private val displayPath: String
        get() = if (OsType.isWslEnv()) AppContext.getDataDirPath().replace(AppContext.getUserHome().absolutePath, "") else AppContext.getDataDirPath()

    /**
     * Writes whatever settings holds at the time, which during init is a fresh ToolboxSettings().
     */
    private fun createDefault() {
        save()
    }

    /**
     * Flattens the settings into SettingsData: the network timeout becomes a string, the proxy
     * keeps only its host, and a null list name, account list or device id becomes "", an empty
     * list or "".
     */
    fun buildState(): SettingsData {
        val s = settings
        val netConfig = s.getNetwork()
        val acc = s.getAccount()
        val enabledFlag = s.isEnabled()
        val installDir = s.getInstallDirectory()
        val historyLimit = s.getRollbackHistoryLimit()
        val networkSettingsOut = NetworkConfig(
            netConfig.getHost(), netConfig.getPort(), netConfig.getAuth(), 
            netConfig.getTimeout().toString(), 
            ProxyConfig(netConfig.getProxy().getHost(), null)
        )
        val proxy = s.getProxy()
        val toggle = s.getToggle()
        val app = s.getAppearance()
        val windowSettings = s.getWindowSettings()
        val updates = s.getUpdateOptions()
        val exp = s.getExperimental()
        val groupName = s.getAppList().getName() ?: ""
        val accts = accounts ?: emptyList()
        
        return SettingsData(
            acc, enabledFlag, installDir, historyLimit, networkSettingsOut, proxy, 
            toggle, app, windowSettings, updates, exp,
            ItemGroup(groupName, accts),  
            HostInfo(dataPath = displayPath, deviceId = deviceIdProvider.getResolvedPath() ?: "")
        )
    }

    /**
     * If even parsing the text fails, an empty object is used, so parseSettings returns all
     * defaults; save then rewrites the file in normalized form.
     */
    private fun load() {
        try {
            settings = ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), settingsFile.readText())
        } catch (err: Throwable) {
            Logger.c(strings[5] + err.message)
            val backup = File("${settingsFile.absolutePath}")
            settingsFile.copyTo(backup, true)
            var content: JsonElement
            try {
                content = ToolboxSettings.json.parseToJsonElement(settingsFile.readText())
            } catch (parseErr: Throwable) {
                content = JsonObject(emptyMap())
            }
            settings = parseSettings(content)
            save()
        }
    }

    /**
     * Each section is decoded on its own, so one malformed section falls back to defaults without
     * discarding the others; a non-object root gives all defaults.
     */
    private fun parseSettings(rawSettings: JsonElement): ToolboxSettings {
        if (rawSettings !is JsonObject) {
            return ToolboxSettings()
        }

        val rawAccounts = decodeNode(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), strings[2])
        val parsedAccounts = LinkedHashMap<String, AppLists>()

        // decodeNode with no path decodes the entry's object itself; LinkedHashMap keeps the
        // file's key order.
        rawAccounts.entries.forEach { entry ->
            val account = decodeNode(entry.value, AppLists.serializer())
            parsedAccounts[entry.key] = account
        }

        val acc = decodeNode(rawSettings, ApplicationSettings.serializer(), strings[44])
        // A missing or non-boolean value gives true; the history limit below defaults to 2.
        val enabledFlag = readBoolean(rawSettings, arrayOf(strings[10]), default = true, warnPrefix = strings[19], warnSuffix = strings[34])
        val installDir = readString(rawSettings, strings[38])
        val historyLimit = readInt(rawSettings, arrayOf(strings[30]), default = 2)
        val net = decodeNode(rawSettings, AccountSettings.serializer(), strings[45])
        
        // Two-element paths read fields nested one level down.
        val enabled = readBoolean(rawSettings, arrayOf(strings[7], strings[32]), default = false)
        val host = readAttribute(rawSettings, arrayOf(strings[1], strings[9]))
        val port = readStringOrEmpty(rawSettings, arrayOf(strings[1], strings[23]))
        val credentials = readStringOrEmpty(rawSettings, arrayOf(strings[1], strings[28]))
        // Takes a number or a numeric string, e.g. 3 or "3" gives 3 and "abc" gives 0.
        val retries = readIntOrZero(rawSettings, arrayOf(strings[1], strings[35]))
        val retryDelay = decodeNode(rawSettings, ProxyConfig.serializer(), 
            strings[1], strings[12])

        val proxy = decodeNode(rawSettings, ProxySettings.serializer(), strings[47])
        val toggle = decodeNode(rawSettings, ToggleState.serializer(), strings[13])
        val theme = decodeNode(rawSettings, Appearance.serializer(), strings[3])
        val windowSettings = decodeNode(rawSettings, UiSettings.serializer(), strings[43])
        val updates = decodeNode(rawSettings, UpdateOptions.serializer(), strings[8])
        val exp = decodeNode(rawSettings, ExperimentalSettings.serializer(), strings[31])
        val serverConfig = decodeNode(rawSettings, ServerConfig.serializer(), strings[40])

        return ToolboxSettings(
            acc, enabledFlag, installDir, historyLimit, net, parsedAccounts, 
            NetworkSettings(enabled, host, port, credentials, retries, retryDelay), 
            proxy, toggle, theme, windowSettings, updates, exp, serverConfig
        )
    }

    /**
     * A target that is missing, a primitive or an array decodes as an empty object, so the
     * serializer's own defaults apply; a decode that throws is logged with the joined path and
     * retried with an empty object.
     */
    private fun <T> decodeNode(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
        return try {
            val target = findElement(obj, path)
            if (target is JsonObject) {
                ToolboxSettings.json.decodeFromJsonElement(serializer, target)
            } else {
                ToolboxSettings.json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
            }
        } catch (err: Throwable) {
            Logger.a(strings[14] + path.joinToString(""))
            ToolboxSettings.json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
        }
    }

    /**
     * Stops at the first non-object and returns it, so a path [a, b] with a = 5 yields the
     * primitive 5 rather than null; a missing key yields null.
     */
    private fun findElement(obj: JsonObject, nodes: Array<out String>): JsonElement? {
        var current: JsonElement? = obj
        for (node in nodes) {
            if (current !is JsonObject) {
                return current
            }
            current = (current)[node]
        }

        return current
    }

    /**
     * wasHidden is read before writing, so the macOS calls before and after the write both act on
     * the file's earlier state.
     */
    private fun save() {
        // Save key token to keychain if changed
        val token = settings.getNetwork().getProxy().getKeyToken()
        if (token != null && token != keychainStore.load(strings[39])) {
            Logger.a(strings[42])
            keychainStore.store(strings[0], token)
        }
        
        // Clears the token in the live settings, so it is not written to the file and later
        // snapshots lack it too.
        settings.getNetwork().getProxy().setKeyToken(null)

        val wasHidden = settingsFile.isHidden
        if (OsType.isMac() && wasHidden) {
            ToolboxInstaller.registerPath(strings[29], arrayOf(strings[11], settingsFile.canonicalPath))
        }

        settingsFile.writeText(ToolboxSettings.outputJson.encodeToString(ToolboxSettings.serializer(), settings))

        if (OsType.isMac() && wasHidden) {
            ToolboxInstaller.registerPath(strings[26], arrayOf(strings[33], settingsFile.canonicalPath))
        }
    }

    /**
     * A JSON round trip builds old as separate objects, so the in-place changes made by updateFunc
     * cannot reach it and emitChange can see the difference.
     */
    suspend fun update(updateFunc: (ToolboxSettings) -> Unit) {
        val old = ToolboxSettings.outputJson.decodeFromJsonElement(ToolboxSettings.serializer(), ToolboxSettings.outputJson.encodeToJsonElement(ToolboxSettings.serializer(), settings))
        updateFunc(settings)
        emitChange(old)
    }

    /**
     * Merges only at the top level: each key present in state replaces that whole node, and absent
     * keys keep their previous value.
     */
    suspend fun applyState(state: SettingsData) {
        val prevJson = ToolboxSettings.json.encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
        val old = ToolboxSettings.json.decodeFromJsonElement(ToolboxSettings.serializer(), prevJson)

        val newJson = ToolboxSettings.json.encodeToJsonElement(SettingsData.serializer(), state).jsonObject
        val merged = (prevJson.toMutableMap<String, JsonElement>().apply {
            newJson.entries.forEach { put(it.key, it.value) }
        })
        // Re-reading through parseSettings turns any malformed merged value into its default
        // instead of failing.
        settings = parseSettings(JsonObject(merged))
        emitChange(old)
    }

    /**
     * Compares by equality: nothing is saved or emitted when the values are equal. The locale is
     * applied before emitting, so listeners already see it.
     */
    private suspend fun emitChange(oldSettings: ToolboxSettings) {
        if (settings != oldSettings) {
            save()

            if (oldSettings.getWindowSettings().getLocale() != settings.getWindowSettings().getLocale()) {
                setupLocale(settings.getWindowSettings().getLocale().getTag())
            }

            settingsChanges.emit(oldSettings to settings)
        }
    }

    /**
     * Replaces the whole list, dropping the map keys and following the order of the values.
     */
    fun setAccounts(accountsMap: Map<String, SessionCredentials>) {
        accounts = accountsMap.values.map {
            val account = it.getAccount()
            val state = it.getSession()
            // A session with an error, or lacking a key, a key refresh or a marker, reduces its
            // account to a bare Account carrying only its id.
            val needsRefresh = !state.getError().isNullOrEmpty() || state.getKey().isNullOrEmpty() || state.getKeyRefresh().isNullOrEmpty() || state.getMarker().isNullOrEmpty()
            if (needsRefresh) {
                Account(accountId = account.getAccountId())
            } else {
                account
            }
        }
    }

    // A missing node or one that is not a primitive falls back to converting JsonNull
    private inline fun <T> readPrimitive(
        obj: JsonObject,
        nodes: Array<String>,
        warnPrefix: String = strings[21],
        warnSuffix: String = strings[27],
        convert: (JsonPrimitive) -> T
    ): T {
        val element = findElement(obj, nodes) ?: return convert(JsonNull)
        // jsonPrimitive throws for non-primitives, and errors from convert land here too; both log
        // and then retry convert with JsonNull, whose booleanOrNull, intOrNull and contentOrNull
        // are null, so each reader returns its default.
        return try {
            convert(element.jsonPrimitive)
        } catch (err: Throwable) {
            Logger.a(warnPrefix + nodes.joinToString("") + warnSuffix + err.message)
            convert(JsonNull)
        }
    }

    private fun readBoolean(
        obj: JsonObject,
        nodes: Array<String>,
        default: Boolean,
        warnPrefix: String = strings[21],
        warnSuffix: String = strings[27]
    ): Boolean {
        return readPrimitive(obj, nodes, warnPrefix, warnSuffix) { it.booleanOrNull ?: default }
    }

    private fun readString(obj: JsonObject, nodePath: String): String? {
        return readPrimitive(obj, arrayOf(nodePath)) { it.contentOrNull }
    }

    private fun readInt(obj: JsonObject, nodes: Array<String>, default: Int): Int {
        return readPrimitive(obj, nodes) { it.intOrNull ?: default }
    }

    private fun readIntOrZero(obj: JsonObject, nodes: Array<String>): Int {
        return readPrimitive(obj, nodes) { it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0 }
    }

    private fun readStringOrEmpty(obj: JsonObject, nodes: Array<String>): String {
        return readPrimitive(obj, nodes) { it.contentOrNull ?: "" }
    }

    /**
     * Empty or null content returns DISABLED without parsing; any other content is decoded as JSON
     * text with JsonFormats.json, and a failure is logged and also gives DISABLED.
     */
    private fun readAttribute(obj: JsonObject, nodePath: Array<String>): Attribute {
        return readPrimitive(obj, nodePath) { primitive ->
            try {
                if (primitive.contentOrNull.isNullOrEmpty()) {
                    Attribute.DISABLED
                } else {
                    JsonFormats.json.decodeFromString(Attribute.serializer(), primitive.content)
                }
            } catch (err: Throwable) {
                Logger.b(strings[4] + err.message)
                Attribute.DISABLED
            }
        }
    }

    companion object {
        // String table decoded once at class load
        private val strings = buildStrings()

        /**
         * Fills 48 slots from two tables in turn. Each table starts with a fixed key and chunk
         * length, and after the first chunk, the character just past the previous chunk gives the
         * next chunk's length. The unchecked cast relies on every slot being filled.
         */
        private fun buildStrings(): Array<String> {
            val out = arrayOfNulls<String>(48)
            var idx = 0
            var data = ""
            var key = 57
            var chunk = 12
            var pos = -1
            var secondTable = false

            while (true) {
                pos++
                out[idx++] = decryptNext(key, data.substring(pos, pos + chunk).prepareRunes())
                pos += chunk
                if (pos < data.length) {
                    // Each following chunk is prefixed by its length
                    chunk = data[pos].code
                    continue
                }
                if (secondTable) break
                // The second table is decoded with its own key
                secondTable = true
                data = ""
                key = 78
                chunk = 26
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        /**
         * A one-character chunk is first XORed with 84 on its own.
         */
        private fun String.prepareRunes() = this.toCharArray().also { runes ->
            if (runes.size < 2) runes[0] = runes[0].code.xor(84).toChar()
        }

        /**
         * Each character is XORed with i XOR a constant chosen by j % 7, e.g. j = 8 gives 8 % 7 =
         * 1 and mask i xor 123; the result is interned.
         */
        private fun decryptNext(i: Int, runes: CharArray): String {
            runes.indices.forEach { j ->
                runes[j] = (runes[j].code xor (i xor when (j % 7) {
                    0 -> 67
                    1 -> 123
                    2 -> 80
                    3 -> 117
                    4 -> 107
                    5 -> 18
                    else -> 84
                })).toChar()
            }
            return String(runes).intern()
        }
    }
}
