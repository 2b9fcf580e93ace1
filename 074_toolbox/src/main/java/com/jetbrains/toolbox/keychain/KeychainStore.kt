package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.FilePaths
import com.jetbrains.toolbox.JsonCodec
import com.jetbrains.toolbox.PlatformEnvironment
import com.jetbrains.toolbox.ToolboxPaths
import java.util.concurrent.locks.ReentrantLock
import kotlin.a9
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * A class for safely storing and loading secrets to and from a "secure" location. This is just a wrapper
 * around OS-specific stores, where each backend can be implemented in its own class.
 */
internal open class KeychainStore() {
	private val backend: KeychainBackend
	private val lock = ReentrantLock()

	companion object {
		private val strings: Array<String>

		init {
			val table = arrayOfNulls<String>(17)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = 3
			var index = -1
			while (true) {
				index++
				table[count++] = decode(102, unscramble(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = encoded[index].code
			}
			encoded = ""
			length = encoded.length
			chunkLength = 33
			index = -1
			while (true) {
				index++
				table[count++] = decode(102, unscramble(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = encoded[index].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = table as Array<String>
		}

		private fun unscramble(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x10).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 13
					1 -> 55
					2 -> 71
					3 -> 42
					4 -> 104
					5 -> 7
					else -> 16
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	init {
		backend = when {
			PlatformEnvironment.instance.isWindows() -> WindowsCredentialBackend()
			PlatformEnvironment.instance.isMac() -> MacosKeychainBackend()
			PlatformEnvironment.instance.isLinux() -> {
				val storeFile = FilePaths.resolve(ToolboxPaths.instance.dataDirectory(), strings[2])

				// An environment variable decides whether KWallet is tried before the Secret Service
				if (System.getenv(strings[10]) == strings[12]) {
					selectBackend(listOf(KWalletBackend(), SecretServiceBackend()), FileCredentialStore(storeFile))
				} else {
					selectBackend(listOf(SecretServiceBackend()), FileCredentialStore(storeFile))
				}
			}
			else -> {
				throw a9(strings[15] + strings[5])
			}
		}
	}

	/**
	 * Returns the first available backend, or [fallback] when none is available.
	 * The search stops after the first candidate once [SecretServiceBackend.applicationName] is set.
	 */
	private fun selectBackend(
		backends: List<KeychainBackend>,
		fallback: KeychainBackend,
	): KeychainBackend {
		val applicationName = SecretServiceBackend.applicationName
		for (candidate in backends) {
			try {
				if (candidate.isAvailable()) {
					return candidate
				}
			} catch (t: Throwable) {
				Logger.c(t, strings[14])
			}
			if (applicationName != null) {
				break
			}
		}

		Logger.b(strings[7])
		return fallback
	}

	/**
	 * Store a secret under a [key].
	 * Any previously associated values for the key are overwritten.
	 */
	open fun storeSecret(key: String, secret: String) = lock.withLock {
		try {
			backend.storePassword(strings[13], key, secret)
		} catch (t: Throwable) {
			Logger.error(t, strings[9] + key + strings[11])
		}
	}

	/**
	 * Store a pair of [key] and [secret], the supplied [secret] is converted to a string.
	 * Any previously associated values for the key are overwritten.
	 */
	fun storeJsonSecret(key: String, secret: JsonObject) {
		storeSecret(key, JsonCodec.instance.encode(secret))
	}

	/**
	 * Lookup a secret associated to a [key].
	 */
	open fun loadSecret(key: String): String? = lock.withLock {
		try {
			backend.lookupPassword(strings[6], key)
		} catch (t: Throwable) {
			Logger.b(t, strings[8] + key + strings[4] + t.message)
			null
		}
	}
}
