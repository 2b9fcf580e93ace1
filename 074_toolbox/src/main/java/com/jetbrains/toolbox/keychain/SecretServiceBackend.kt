/*
 * Stores and looks up passwords through libsecret, loaded with JNA. Each instance tries to load
 * the native library once, at construction. If the load fails, library stays null, isAvailable
 * returns false, lookup returns null and store does nothing. Both operations share a lazily built
 * schema with two string attributes, whose names are held in native memory. The service, account
 * and password values are copied into native memory for each call and released when their use
 * blocks end. KeychainStore reads the shared applicationName field while it picks a backend.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SECRET_SCHEMA_ATTRIBUTE
import com.jetbrains.toolbox.interop.SECRET_SCHEMA_FLAGS
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.SecretSchema
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

internal class SecretServiceBackend() : KeychainBackend {
	companion object {
		/**
		 * Exposed as a static accessor for Java callers. When non-null, KeychainStore stops trying
		 * candidates after the first one.
		 */
		@JvmStatic
		var applicationName: String? = null
		private val strings: Array<String>

		/**
		 * Same two-pass chunk walk as the other backends, here with keys 126 and 57.
		 */
		init {
			val table = arrayOfNulls<String>(7)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = 7
			var index = -1
			while (true) {
				index++
				table[count++] = decode(126, unscramble(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = encoded[index].code
			}
			encoded = ""
			length = encoded.length
			chunkLength = 7
			index = -1
			while (true) {
				index++
				table[count++] = decode(57, unscramble(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = encoded[index].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = table as Array<String>
		}

		/**
		 * Flips the first character only for one-character chunks.
		 */
		private fun unscramble(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x71).toChar()
			}
			return chars
		}

		/**
		 * The mask depends on position modulo 7 and is combined with the pass key.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 75
					1 -> 99
					2 -> 75
					3 -> 12
					4 -> 52
					5 -> 81
					else -> 113
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	/**
	 * A load failure of any kind is logged with its message and leaves the field null.
	 */
	private val library: SecretLibrary? = try {
		Native.load(strings[1], SecretLibrary::class.java) as SecretLibrary
	} catch (t: Throwable) {
		Logger.info(strings[6] + t.message)
		null
	}

	/**
	 * Checks only that the library loaded; it does not contact the secret daemon.
	 */
	override fun isAvailable(): Boolean =
		library != null

	override fun lookupPassword(service: String, account: String): String? {
		if (!isAvailable()) {
			return null
		}

		// The nested use blocks free each native string even if the native call throws.
		service.stringPointer().use { serviceMemory ->
			account.stringPointer().use { accountMemory ->
				val error = GErrorByRef()
				// The varargs are attribute name/value pairs ending in null, matching the two
				// schema attributes.
				return library!!.secret_password_lookup_sync(schema, null, error,
					serviceKey,
					serviceMemory,
					accountKey,
					accountMemory,
					null)
			}
		}
	}

	override fun storePassword(service: String, account: String, password: String) {
		if (!isAvailable()) {
			return
		}

		service.stringPointer().use { serviceMemory ->
			account.stringPointer().use { accountMemory ->
				password.stringPointer().use { passwordMemory ->
					val errorRef = GErrorByRef()
					// In libsecret's argument order, the null collection selects the default
					// collection, and the service string also serves as the item label.
					library?.secret_password_store_sync(schema,
						null,
						serviceMemory,
						passwordMemory,
						null,
						errorRef,
						serviceKey,
						serviceMemory,
						accountKey,
						accountMemory,
						null)
				}
			}
		}
	}

	/**
	 * Built on first use. Both callers check isAvailable first, so library is non-null here.
	 */
	private val schema: Pointer by lazy {
		val memory = strings[3].stringPointer()
		val propertyDefinitions = listOf(
			SecretSchema._Attribute(serviceKey, SECRET_SCHEMA_ATTRIBUTE.STRING),
			SecretSchema._Attribute(accountKey, SECRET_SCHEMA_ATTRIBUTE.STRING)
		)
		return@lazy library!!.secret_schema_newv(memory, SECRET_SCHEMA_FLAGS.SECRET_SCHEMA_NONE, propertyDefinitions) as Pointer
	}

	/**
	 * Created once per instance and shared by the schema and every call as the attribute name.
	 */
	private val serviceKey: CloseableMemory by lazy {
		strings[4].stringPointer()
	}

	private val accountKey: CloseableMemory by lazy {
		strings[5].stringPointer()
	}
}
