/*
 * AppContext keeps the current State for one settings file, fills it when it is built, writes it
 * back through JsonFileStore and publishes (before, after) pairs on stateHistory when a change
 * lands. Building it sets the fields, seeds defaults through replaceState if the file is missing
 * or empty, and then runs loadSettings, which reads the file, migrates it and saves it if the
 * migration did anything. Later changes go through updateState or replaceState; both compare
 * against an earlier State and reach saveSettings and publish only on a difference. saveSettings
 * passes one nested value to the keychain before writing, and toJson builds a separate export
 * view.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.a.W8

class AppContext(
  file: File,
  settingsSource: CacheDirLocator = CacheDirLocator(),
  keychain: KeychainStore = KeychainStore()) : StateHolder2 {
  private val file: File

  private val settingsSource: CacheDirLocator

  val keychain: KeychainStore

  /**
   * The State handed out by getState; setStore swaps its store and does not replace the object.
   */
  private var currentState: State

  /**
   * restoreEntries replaces this wholesale and toJson writes it into the export.
   */
  private var entries: fQ

  private val stateHistory: CacheStore<Pair<State, State>>

  val stateHistoryFlow: EntryIndex<Pair<State, State>>
    get() {
      return stateHistory.getSubscribable()
    }

  fun getEvents(): CertificateManager {
    return events
  }

  override fun getState(): State {
    return currentState
  }

  fun getFile(): File {
    return file
  }

  val profileKey: String
    get() {
        // toJson adds its profile node only when this lookup gives a non-empty string.
        return keychain.lookup(strings[7])
    }

  val pathLabelsFlow: EntryIndex<String>
    get() {
        return pathLabels.getSubscribable()
    }

  val pathLabelsStore: CacheStore<String>
    get() {
      return pathLabels
    }

  val tokensFlow: EntryIndex<String>
    get() {
        return tokens.getSubscribable()
    }

  val tokensStore: CacheStore<String>
    get() {
      return tokens
    }

  val settingsFlow: EntryIndex<Unit>
    get() {
        return settings.getSubscribable()
    }

  val settingsStore: CacheStore<Unit>
    get() {
      return settings
    }

  val lastId: String?
    get() {
      // The result is null unless a restart is pending; after that comes the state's log
      // directory, then the locator's cached path, which may itself be null.
      if (!currentState.isRestartPending()) {
        return null
      }
      var lastId: String? = currentState.getLogDirectory()
      if (lastId == null) {
        lastId = settingsSource.getCachedPath()
      }
      return lastId
    }

  private val events: CertificateManager

  private val pathLabels: CacheStore<String>

  private val tokens: CacheStore<String>

  private val settings: CacheStore<Unit>

  fun updateState(block: kotlin.jvm.functions.Function1<State, Unit>) {
    // previousState is built from the store before block runs, so updateIfChanged can compare it
    // with what block left in currentState.
    val state: fR = getState().getStore().B()
    val previousState = State(state)
    block.invoke(currentState)
    updateIfChanged(previousState)
  }

  /**
   * The earlier State is taken before setStore, so storing an equal node saves and publishes
   * nothing.
   */
  fun replaceState(r: fR) {
    val state: fR = getState().getStore().B()
    currentState.setStore(r)
    updateIfChanged(State(state))
  }

  /**
   * Builds the export from getState().getStore().B(); the profile block is added only for a
   * non-empty profileKey.
   */
  fun toJson(): fR {
    val q: fR = getState().getStore().B()
    val key: String = profileKey
    if (key.length > 0) {
      val outerNode: fR =
        asObjectOrNew(q.a(strings[12]))
      val innerNode: fR =
        asObjectOrNew(
          outerNode.a(strings[33])
        )
      innerNode.a(strings[10], "" as String)
      outerNode.a(strings[33], innerNode)
      q.a(strings[12], outerNode)
    }
    val entriesNode: fR =
      asObjectOrNew(q.a(strings[34]))
    val asString: String = getString(entriesNode.a(strings[1]))
    // strings[1] is filled from the first entry's strings[23] value only when it reads as an empty
    // string and entries.b() is positive.
    if (asString.length == 0 && entries.b() > 0) {
      entriesNode.a(strings[1], getString(
        asObjectOrNew(entries.first()).a(strings[23])
      ))
    }
    entriesNode.a(strings[21], entries)
    q.a(strings[34], entriesNode)
    val cachedPath: String? = settingsSource.getCachedPath()
    // Both flags are always true, and a null cached path is written as an empty string.
    q.a(strings[20], objectOf(strings[44] to true, strings[40] to true,
      strings[18] to resolveRelativePath(), strings[0] to (cachedPath ?: "")))
    return q
  }

  /**
   * On Linux every case-sensitive occurrence of the home path is cut out, so "/home/u/data/app"
   * with home "/home/u" becomes "/data/app"; on other platforms the full path is returned.
   */
  private fun resolveRelativePath(): String {
    val string: String
    if (PlatformInfo.isLinux()) {
      val appDataDirPath: String = AppPaths.getAppDataDirPath()
      val listOf: String = AppPaths.getHomeDir().getAbsolutePath()
      string = appDataDirPath.replace(listOf, "", false)
    } else {
      string = AppPaths.getAppDataDirPath()
    }
    return string
  }

  /**
   * The return value tells loadSettings whether it must save. A strings[31] field marks a change;
   * a present strings[27] value stops here, and otherwise a SettingsWriter3 object goes under
   * strings[41] and the result is true.
   */
  fun applyMigration(r: fR): Boolean {
    var migrationApplied: Boolean = false
    if (hasField(r, strings[31])) {
      r.g(strings[36])
      migrationApplied = true
    }
    if (r.a(strings[27]) != null) {
      return migrationApplied
    }
    val locateApp: fN? = r.a(strings[25])
    // This is true when either the locator has a cached path or the node has a strings[25] value.
    val hasLocateApp: Boolean =
      settingsSource.getCachedPath() != null || locateApp != null
    r.a(strings[41], buildObject(SettingsWriter3(hasLocateApp, locateApp)))
    r.g(strings[15])
    return true
  }

  private fun loadSettings(): fR {
    var settings: fR
    try {
      // Any Throwable from reading is logged, and buildObject() is used instead, so a corrupt file
      // does not stop construction.
      settings = JsonFileStore.readJson(file)
    } catch (err: Throwable) {
      W8.i.b(err, strings[9] + err.message)
      settings = buildObject()
    }
    val state: State = getState()
    currentState.setStore(settings)
    if (applyMigration(settings)) {
      currentState.setStore(settings)
      saveSettings()
    }
    if (getState() != state) {
      stateHistory.publish(state to getState())
    }
    return settings
  }

  private fun saveSettings() {
    val r: fR = getState().getStore().B()
    val outerNode: fR =
      asObjectOrNew(r.a(strings[45]))
    val innerNode: fR =
      asObjectOrNew(
        outerNode.a(strings[39])
      )
    // Only when strings[29] is present is the strings[10] value written to the keychain, and only
    // when it differs from the value the keychain already holds.
    if (hasField(innerNode, strings[29])) {
      val n: fN = innerNode.a(strings[10])
      if (!n.n()) {
        val value: String = getStringOrDefault(n, "" as String)
        val lookup: String? =
          keychain.lookup(strings[19])
        if (value != lookup) {
          W8.i.a(strings[26])
          keychain.store(strings[19], value)
        }
        innerNode.g(strings[10])
      }
      outerNode.a(strings[33], innerNode)
      r.a(strings[12], outerNode)
    }
    r.g(strings[11])
    // When strings[5] is present and the strings[34] node holds a strings[38] value, strings[34]
    // is set to an empty object.
    if (hasField(r, strings[5])) {
      val asObject: fN? =
        asObjectOrNew(r.a(strings[34]))
          .a(strings[38])
      if (asObject != null) {
        r.a(strings[34], objectOf())
      }
    }
    // currentState gets the same node that is written, so memory and file agree after each save.
    currentState.setStore(r)
    JsonFileStore.writePrettyJson(file, r)
  }

  // Saves and publishes the change when the current state differs from the given earlier one.
  private fun updateIfChanged(previousState: State) {
    if (currentState == previousState) {
      return
    }
    saveSettings()
    stateHistory.publish(previousState to currentState)
  }

  /**
   * Each element keeps its full content only when its options are non-empty and lack strings[8];
   * otherwise only the content's strings[23] value is kept, under strings[3]. Nothing is saved or
   * published here.
   */
  fun restoreEntries(r: fR) {
    val list: MutableList<fR> = ArrayList()
    for (value: fN in r) {
      val entry: fR = asObjectOrNew(value)
      val content: fR =
        asObjectOrNew(entry.a(strings[2]))
      val options: fR =
        asObjectOrNew(entry.a(strings[14]))
      if (!isEmpty(options) && !hasField(
          options,
          strings[8]
        )
      ) {
        list.add(content)
      } else {
        list.add(objectOf(strings[3] to content.a(strings[23])))
      }
    }
    entries = toJsonArray(list)
  }

  /**
   * Goes through replaceState, so the defaults are written to the file before loadSettings reads
   * it.
   */
  private fun initDefaults() {
    replaceState(buildObject(MappedEntriesWriter))
  }

  /**
   * file, settingsSource, keychain, currentState, entries and stateHistory are set first because
   * loadSettings and saveSettings use them; any Throwable is logged and the object is still built.
   */
  init {
    this.file = file
    this.settingsSource = settingsSource
    this.keychain = keychain
    currentState = State()
    entries = toJsonArray()
    stateHistory = CacheStore()
    try {
      if (!file.exists()) {
        W8.i.c(file.toString() + strings[32])
        initDefaults()
      } else if (file.length() == 0L) {
        W8.i.c(file.toString() + strings[6])
        initDefaults()
      }
      loadSettings()
    } catch (err: Throwable) {
      W8.i.d(err, strings[28])
    }
    events = CertificateManager(this)
    pathLabels = CacheStore()
    tokens = CacheStore()
    settings = CacheStore()
  }

  companion object {
    // Keys are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = decodeKeys()

    /**
     * The second unpack appends after the first, so its strings start at the index after the last
     * one from the first.
     */
    private fun decodeKeys(): Array<String> {
      val keys = ArrayList<String>(46)
      unpack("", 30, 89, keys)
      unpack("", 9, 47, keys)
      return keys.toTypedArray()
    }

    // Each chunk is prefixed by its length, except the first one.
    private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The loop ends once start reaches the blob's length; each length after the first is read
      // from the char before its chunk.
      var start = 0
      var length = firstLength
      while (true) {
        into.add(decode(key, blob.substring(start, start + length)))
        start += length
        if (start >= blob.length) {
          return
        }
        length = blob[start].code
        start++
      }
    }

    /**
     * A one-char text is first XORed with 0x58. Each char is then XORed with key xor mask, where
     * mask cycles on index % 7: key 30 at index 0 gives 30 xor 23 = 9.
     */
    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x58).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 23
          1 -> 109
          2 -> 101
          3 -> 122
          4 -> 92
          5 -> 123
          else -> 88
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
