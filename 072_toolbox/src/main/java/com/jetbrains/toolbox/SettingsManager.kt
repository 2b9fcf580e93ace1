/*
 * Keeps the settings tree in memory, backed by the file at location, and keeps a password in the
 * keychain. Construction resets a missing or empty file to defaults and then loads it, logging any
 * failure instead of throwing. Changes go through modifyState or replaceState: each snapshots the
 * old root, applies the change, and when the result differs it saves to disk and then notifies
 * stateChanges with the (old, new) pair. save moves a password from the tree into the keychain
 * before writing, while buildRecord assembles a separate tree that adds the entries list and
 * directory fields.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.PasswordKeychain
import java.io.File
import org.tinylog.a.W9

/**
 * Holds the settings state, loads and saves the settings file and notifies listeners of changes.
 */
class SettingsManager(val location: File, private val pathProvider: DirectoryLocator = DirectoryLocator(), val keychain: PasswordKeychain = PasswordKeychain()) : StateHolder2 {
  override var state: Settings = Settings()
    private set
  private var entries: fQ = arrayFrom()
  /**
   * Must be declared above the init block, because load() notifies it during construction.
   * Properties declared below init (notifier and the event registries) are not yet initialized
   * while init runs.
   */
  private val stateChanges = ListenerRegistry<Pair<Settings, Settings>>()

  init {
    try {
      if (!location.exists()) {
        W9.c("$location${STRINGS[7]}")
        // resetToDefault goes through replaceState, so a default tree is written to disk only if
        // it compares unequal to the current state.
        resetToDefault()
      } else if (location.length() == 0L) {
        W9.c("$location${STRINGS[0]}")
        resetToDefault()
      }

      load()
    } catch (e: Throwable) {
      W9.d(e, STRINGS[27])
    }
  }

  val notifier = CertificateStore(this)
  fun observeStateChanges(): Observable<Pair<Settings, Settings>> {
    return stateChanges.view
  }

  private fun resetToDefault() {
    replaceState(buildObject { })
  }

  fun getPassword(): String {
    return keychain.getPassword(STRINGS[2])
  }

  /**
   * The snapshot is built from state.root.C() before the action runs, so setStateIfChanged
   * compares against the tree as it was.
   */
  fun modifyState(action: Settings.() -> Unit) {
    val r = state.root
    val oldState = Settings(r.C())
    state.action()
    setStateIfChanged(oldState)
  }

  fun replaceState(newState: fR) {
    val old = state.root.C()
    state.setRoot(newState)
    setStateIfChanged(Settings(old))
  }

  /**
   * Returns null unless isLegacy is set. Otherwise it prefers overridePath and falls back to
   * resolvedDir, which may itself be null.
   */
  fun getUserName(): String? {
    if (!state.isLegacy) {
      return null
    }

    val path = state.overridePath
    val userName = path ?: pathProvider.resolvedDir

    return userName
  }

  val nameEvents = ListenerRegistry<String>()
  fun observeNames() = nameEvents.view

  val pathEvents = ListenerRegistry<String>()
  fun observePaths() = pathEvents.view

  val unitEvents = ListenerRegistry<Unit>()
  fun observeUnits() = unitEvents.view

  fun buildRecord(): fR {
    val json = state.root.C()

    // When the keychain holds a non-empty password, the nested field at STRINGS[16] is set to ""
    // in the returned tree.
    val passwordValue = getPassword()
    if (passwordValue.length > 0) {
      val outer = asObject(json.a(STRINGS[42]))
      val inner = asObject(outer.a(STRINGS[29]))
      inner.a(STRINGS[16], "")
      outer.a(STRINGS[29], inner)
      json.a(STRINGS[42], outer)
    }

    val section = asObject(json.a(STRINGS[4]))
    val items = this.entries

    val currentValue = section.a(STRINGS[17]).str()
    // Only an empty current value is filled, using the first entry's field. If there are no
    // entries, the value stays empty.
    if (currentValue.isEmpty() && items.b() > 0) {
      val firstItem = asObject(items.first())
      section.a(STRINGS[17], firstItem.a(STRINGS[12]).str())
    }
    section.a(STRINGS[30], items)
    json.a(STRINGS[4], section)

    val path = pathProvider.resolvedDir
    json.a(STRINGS[25], objectOf(
      STRINGS[14] to true,
      STRINGS[11] to true,
      STRINGS[33] to getRelativeLocation(),
      STRINGS[18] to (path ?: "")))

    return json
  }

  /**
   * On Linux the home path is stripped, so "/home/u/.cache/x" with home "/home/u" becomes
   * "/.cache/x". Other platforms return the full path.
   */
  private fun getRelativeLocation(): String {
    val cacheDirPath = if (CurrentPlatform.isLinux) {
      AppDirs.cacheDirPath.replace(AppDirs.homeDir.absolutePath, "")
    } else {
      AppDirs.cacheDirPath
    }
    return cacheDirPath
  }

  /**
   * Returns true when json was changed. If the key at STRINGS[31] already exists, only the first
   * removal can have happened. hasMachinePath is true when resolvedDir is non-null or the node at
   * STRINGS[21] exists.
   */
  fun syncSchema(json: fR): Boolean {
    var modified = false

    if (containsKey(json, STRINGS[15])) {
      json.f(STRINGS[35])
      modified = true
    }

    val rootStored = json.a(STRINGS[31])
    if (rootStored != null) {
      return modified
    }

    val storedNode = json.a(STRINGS[21])
    val hasMachinePath = pathProvider.resolvedDir != null || storedNode != null

    json.a(STRINGS[19], buildObject {
      it.a(STRINGS[14], false)
      it.a(STRINGS[11], hasMachinePath)
      it.a(STRINGS[18], getStringSafe(storedNode, ""))
    })

    json.f(STRINGS[32])
    modified = true

    return modified
  }

  private fun load(): fR {
    // A read failure is logged and treated as an empty object, so construction continues with
    // blank settings.
    val json = try {
      TreeFileStore.load(location)
    } catch (e: Throwable) {
      W9.b(e, "${STRINGS[20]}${e.message}")
      buildObject()
    }
    val oldState = state
    state.setRoot(json)

    // A tree migrated by syncSchema is written back immediately, so the next load finds it already
    // in the new shape.
    if (syncSchema(json)) {
      state.setRoot(json)
      save()
    }

    if (state != oldState) {
      stateChanges.notifyListeners(oldState to state)
    }

    return json
  }

  private fun save() {
    val json = state.root.C()
    val outer = asObject(json.a(STRINGS[36]))

    val inner = asObject(outer.a(STRINGS[8]))

    // The password node is removed from the tree after it is copied to the keychain, so the file
    // on disk holds no password. The keychain is written only when the value differs from what it
    // already stores.
    if (containsKey(inner, STRINGS[34])) {
      val passwordNode: fN = inner.a(STRINGS[16])
      if (!passwordNode.n()) {
        val password = getStringSafe(passwordNode, "")

        if (password != keychain.getPassword(STRINGS[13])) {
          W9.a(STRINGS[10])
          keychain.storePassword(STRINGS[2], password)
        }

        inner.f(STRINGS[16])
      }

      outer.a(STRINGS[29], inner)
      json.a(STRINGS[42], outer)
    }

    json.f(STRINGS[44])

    // When the key at STRINGS[38] is present and section STRINGS[4] holds STRINGS[40], the whole
    // section is replaced with an empty object.
    if (containsKey(json, STRINGS[38])) {
      val nestedValue = asObject(json.a(STRINGS[4])).a(STRINGS[40])
      if (nestedValue != null) {
        json.a(STRINGS[4], objectOf())
      }
    }

    // The in-memory root is updated before writing, so state matches what the file holds.
    state.setRoot(json)
    TreeFileStore.savePretty(location, json)
  }

  fun loadEntries(source: fR) {
    val out = source.map { item ->
      val entry = asObject(item)

      val mainPart = asObject(entry.a(STRINGS[24]))
      val extraPart = asObject(entry.a(STRINGS[43]))

      // If the extra part is empty or contains the key at STRINGS[45], only field STRINGS[6] of
      // the main part is kept. Otherwise the main part is kept whole. The result replaces entries,
      // which buildRecord reads.
      val data = if (extraPart.isNullOrEmpty() || containsKey(extraPart, STRINGS[45])) {
        objectOf(STRINGS[6] to mainPart.a(STRINGS[6]))
      } else {
        mainPart
      }

      data
    }

    entries = arrayFrom(out)
  }

  private fun setStateIfChanged(oldState: Settings) {
    if (state != oldState) {
      // Saving happens before notification, so listeners observe state that is already on disk.
      save()
      stateChanges.notifyListeners(oldState to state)
    }
  }

  companion object {
    private val STRINGS: Array<String>

    // Decodes the packed string table, which is stored in two parts with different keys.
    init {
      val table = Array(46) { "" }
      var count = 0
      var packed = ""
      var length = "".length
      // The first part starts with a chunk length of 9 and key 127. The second part restarts with
      // a length of 8 and key 53.
      var chunk = 9
      var pos = -1
      var key = 127
      var secondPart = false
      while (true) {
        pos++
        table[count++] = decode(key, unpack(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].toInt()
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        length = "".length
        chunk = 8
        pos = -1
        key = 53
        secondPart = true
      }
      STRINGS = table
    }

    private fun unpack(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x59).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // For example, index 0 with key 127 uses mask 27, which gives an effective XOR of 127 xor
        // 27 = 100.
        val mask = when (i % 7) {
          0 -> 27
          1 -> 108
          2 -> 85
          3 -> 127
          4 -> 41
          5 -> 5
          else -> 89
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
