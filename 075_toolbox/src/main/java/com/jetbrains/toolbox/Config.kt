/*
 * Keeps a settings document in memory as a SettingsStore mirrored to a JSON file, holds one secret
 * in SecretKeychain rather than the file, and reports changes to listeners. Construction resets
 * the file when it is missing or empty, then load reads it, runs migrate and saves when migrate
 * reports a change. Later changes go through modifyState or replaceState, which capture a
 * SettingsStore of the prior root and pass it to setState; that saves and dispatches a (previous,
 * current) pair only when the two stores differ. buildState derives an export of the current root
 * with repository selection and path details added.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.jetbrains.toolbox.keychain.SecretKeychain
import java.io.File
import kotlin.b.sU
import org.tinylog.a.W7

class Config(
	val file: File,
	private val settings: WritableDirFinder = WritableDirFinder(),
	val keychain: SecretKeychain = SecretKeychain(),
) : StateHolder {

	/**
	 * The reference stays the same object for the life of the Config; its contents change through
	 * setRoot, which load, save and replaceState call.
	 */
	override var state: SettingsStore = SettingsStore()
		private set

	private var currentRepos: fQ = JsonUtils.arrayFrom()

	/**
	 * Must be initialized before the init block below, because resetState there reaches setState,
	 * which dispatches to this queue.
	 */
	private val stateListeners = Queue<Pair<SettingsStore, SettingsStore>>()

	/**
	 * Failures while resetting or loading are logged and swallowed, so construction does not throw
	 * and state keeps whatever was set before the failure.
	 */
	init {
		try {
			if (!file.exists()) {
				W7.i.c("$file${strings[11]}")
				resetState()
			} else if (file.length() == 0L) {
				W7.i.c("$file${strings[0]}")
				resetState()
			}
			load()
		} catch (t: Throwable) {
			W7.i.d(t, strings[15])
		}
	}

	val stateController = CertificateTrustManager(this)
	val pathListeners = Queue<String>()
	val nameListeners = Queue<String>()
	val refreshListeners = Queue<Unit>()

	fun getStateListeners(): ReadOnlyQueue<Pair<SettingsStore, SettingsStore>> = this.stateListeners.flow

	fun getToken(): String {
		return this.keychain.lookup(strings[1])
	}

	/**
	 * Returns null when state.isAnalyticsEnabled() is false; otherwise the custom path, falling
	 * back to the resolved path, which may itself be null.
	 */
	fun getLastPath(): String? {
		val value = !this.state.isAnalyticsEnabled()
		if (value) {
			return null
		} else {
			val value = this.state.getCustomPath() ?: this.settings.getResolvedPath()
			return value
		}
	}

	fun getPathFlow(): ReadOnlyQueue<String> = this.pathListeners.flow

	fun getNameFlow(): ReadOnlyQueue<String> = this.nameListeners.flow

	fun getRefreshFlow(): ReadOnlyQueue<Unit> = this.refreshListeners.flow

	fun setSelection(selection: fQ) {
		this.currentRepos = selection
	}

	/**
	 * Builds on the value C() returns for the current root. With a non-empty keychain token, a
	 * nested entry under two keys is set to an empty string. The repository section gets
	 * currentRepos and, when its stored value is empty and currentRepos.b() is positive, a value
	 * read from sU.a(currentRepos). A path object then stores two true flags, getRelativePath and
	 * the resolved path, or an empty string when that is null.
	 */
	@Suppress("UNCHECKED_CAST")
	fun buildState(): fR {
		val root: fR = this.state.getRoot().C()
		if (this.getToken().isNotEmpty()) {
			val section = JsonUtils.toObject(root.a(strings[24]))
			val entry = JsonUtils.toObject(section.a(strings[40]))
			entry.a(strings[41], "")
			section.a(strings[40], entry)
			root.a(strings[24], section)
		}
		val repoSection = JsonUtils.toObject(root.a(strings[14]))
		var repos = this.currentRepos
		var repoVal = JsonUtils.getString(repoSection.a(strings[19]))
		if (repoVal.isEmpty() && repos.b() > 0) {
			val firstRepo = JsonUtils.getString(JsonUtils.toObject(sU.a(repos)).a(strings[21]))
			repoSection.a(strings[19], firstRepo)
		}
		repoSection.a(strings[22], repos)
		root.a(strings[14], repoSection)
		val resolvedPath: String = this.settings.getResolvedPath() ?: ""
		val pathsKey = strings[3]
		root.a(pathsKey, JsonUtils.objectOf(Pair(strings[39], true), Pair(strings[18], true), Pair(strings[32], this.getRelativePath()), Pair(strings[6], resolvedPath)))
		return root
	}

	/**
	 * On Linux, removes every occurrence of the home directory's absolute path from the cache root
	 * path, case-sensitively; for example home /home/u and cache root /home/u/.cache/app give
	 * /.cache/app. Other systems get the absolute cache root unchanged.
	 */
	private fun getRelativePath(): String {
		var s: String
		if (Settings2.isLinux()) {
			val replace = AppPaths.getCacheRootAbsolutePath()
			val absolutePath = AppPaths.getHomeDir().absolutePath
			val modifiedString = replace.replace(absolutePath, "", false)
			s = modifiedString
		} else s = AppPaths.getCacheRootAbsolutePath()
		return s
	}

	/**
	 * Returns whether load must rewrite the file. When one key is present, another is removed. A
	 * root already holding the marker key returns only that first result; otherwise an options
	 * object is added from hasPath and the legacy value, one more key is removed and true is
	 * returned. hasPath is false only when both the resolved path and the legacy value are null.
	 */
	@Suppress("UNCHECKED_CAST")
	fun migrate(root: fR): Boolean {
		var changed = false
		if (JsonUtils.hasKey(root, strings[16])) {
			root.g(strings[30])
			changed = true
		}
		var marker = root.a(strings[28])
		if (marker != null) {
			return changed
		}

		var legacyValue = root.a(strings[9])
		val hasPath: Boolean
		if (this.settings.getResolvedPath() == null && legacyValue == null)
			hasPath = false
		else
			hasPath = true

		root.a(strings[10], JsonUtils.buildObject(OptionPairWriter(hasPath, legacyValue)))
		root.g(strings[31])
		return true
	}

	/**
	 * An unreadable or malformed file is logged and replaced by an empty object, so a bad file
	 * never aborts construction; a root changed by migrate is written back at once.
	 */
	@Suppress("UNCHECKED_CAST")
	private fun load(): fR {
		val root = try {
			NodeFileStore.readTree(this.file)
		} catch (t: Throwable) {
			W7.i.b(t, strings[27] + t.message)
			JsonUtils.buildObject()
		}
		val previous: SettingsStore = this.state
		this.state.setRoot(root)
		val migrated: Boolean = this.migrate(root)
		if (migrated) {
			this.state.setRoot(root)
			save()
		}
		if (state != previous) {
			stateListeners.dispatch(Pair(previous, state))
		}
		return root
	}

	/**
	 * Works on the value C() returns for the current root. When the nested section holds the
	 * secret entry and secretNode.n() is false, its text is written to the keychain if it differs
	 * from the looked-up value, and the entry is removed so the written file omits it. The
	 * repository section is emptied when the checked key and a repository entry are both present.
	 * setRoot runs before the write, so memory holds the stripped document even if writing fails.
	 */
	@Suppress("UNCHECKED_CAST")
	private fun save() {
		val builtObject = this.state.getRoot().C()
		val value = JsonUtils.toObject(builtObject.a(strings[29]))
		val inner = JsonUtils.toObject(value.a(strings[35]))
		var keychainCheck = JsonUtils.hasKey(inner, strings[17])
		if (keychainCheck) {
			var secretNode = inner.a(strings[41])
			val hasValue = !secretNode.n()
			if (hasValue) {
				val secret = JsonUtils.readString(secretNode, "")
				val stored = this.keychain.lookup(strings[2])
				if (secret != stored) {
					W7.i.a(strings[34])
					this.keychain.store(strings[1], secret)
				}
				inner.g(strings[41])
			}
			value.a(strings[40], inner)
			builtObject.a(strings[24], value)
		}
		builtObject.g(strings[36])
		keychainCheck = JsonUtils.hasKey(builtObject, strings[4])
		if (keychainCheck) {
			var repoEntry = JsonUtils.toObject(builtObject.a(strings[14])).a(strings[23])
			val present = repoEntry != null
			if (present) {
				builtObject.a(strings[14], JsonUtils.objectOf())
			}
		}
		this.state.setRoot(builtObject)
		NodeFileStore.writePrettyFile(this.file, builtObject)
	}

	/**
	 * Equality is whatever SettingsStore defines; an update that leaves the document equal causes
	 * no write and no event.
	 */
	private fun setState(previous: SettingsStore) {
		val changed = this.state != previous
		if (changed) {
			this.save()
			this.stateListeners.dispatch(Pair(previous, this.state))
		}
	}

	/**
	 * The snapshot is taken before update mutates state in place, so listeners receive separate
	 * before and after stores.
	 */
	fun modifyState(update: (SettingsStore) -> Unit) {
		val snapshot = this.state.getRoot().C()
		val previous = SettingsStore(snapshot)
		update(this.state)
		this.setState(previous)
	}

	fun replaceState(root: fR) {
		val snapshot = this.state.getRoot().C()
		this.state.setRoot(root)
		this.setState(SettingsStore(snapshot))
	}

	private fun resetState() {
		val newBuiltObject = JsonUtils.buildObject(ProviderPropertyWriter)
		replaceState(newBuiltObject)
	}

	companion object {
		// Decodes two length-prefixed, XOR-obfuscated string tables.
		private val strings: Array<String> = run {
			val result = arrayOfNulls<String>(42)
			val count = decodeSegments("", 9, 104, result, 0)
			decodeSegments("", 4, 124, result, count)
			@Suppress("UNCHECKED_CAST")
			result as Array<String>
		}

		/**
		 * Cuts blob into consecutive segments: the first is firstLength chars and the char right
		 * after each segment gives the next length, so firstLength 9 reads chars 0 to 8, takes the
		 * next length from char 9 and starts again at char 10. Segments fill into from start, and
		 * the returned next free index lets the second call continue after the first.
		 */
		private fun decodeSegments(blob: String, firstLength: Int, xor: Int, into: Array<String?>, start: Int): Int {
			var index = start
			var length = firstLength
			var pos = -1
			while (true) {
				pos++
				into[index++] = decrypt(xor, xorChars(blob.substring(pos, pos + length)))
				pos += length
				if (pos >= blob.length) return index
				length = blob[pos].code
			}
		}

		/**
		 * Each char is XORed with xor combined with a mask cycling over seven constants by
		 * position, and the result is interned.
		 */
		private fun decrypt(xor: Int, data: CharArray): String {
			val out = StringBuilder(data.size)
			for (i in data.indices) {
				val mask = when (i % 7) {
					0 -> 126
					1 -> 2
					2 -> 80
					3 -> 76
					4 -> 39
					5 -> 5
					else -> 21
				}
				val value = data[i].code xor (xor xor mask)
				out.append(value.toChar())
			}
			return out.toString().intern()
		}

		/**
		 * Only single-char segments get an extra fixed XOR before decrypt; longer ones pass
		 * through unchanged.
		 */
		private fun xorChars(s: String) = s.toCharArray().let {
			if (it.size < 2) {
				it[0] = (it[0].code xor 0x15).toChar()
				it
			} else {
				it
			}
		}
	}
}
