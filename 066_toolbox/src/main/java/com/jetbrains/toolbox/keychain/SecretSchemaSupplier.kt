/*
 * Builds a native libsecret schema: each invoke asks the backend's loaded library for a new schema
 * pointer. The schema carries two string attributes, named by the backend's service and account
 * keys, so the backend must have its library loaded before the first call.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

class SecretSchemaSupplier(
	private val backend: SecretServiceBackend
) : () -> Pointer {

	override fun invoke(): Pointer {
		// flags 2, both attributes of type 0 (string), null-terminated
		return backend.library!!.secret_schema_new(
			schemaName,
			2,
			backend.serviceKey, 0,
			backend.accountKey, 0,
			null
		)
	}

	companion object {
		private val schemaName = decodeString(66, prepareChars(""))

		private fun prepareChars(value: String) = value.toCharArray().also { if (it.size < 2) { it[0] = (it[0].code xor 0x2d).toChar() } }

		/**
		 * Each character is XORed in place with gid and with one of seven constants picked by its
		 * index mod 7, then the string is interned.
		 */
		private fun decodeString(gid: Int, chars: CharArray) = chars.also { for (it in 0 until it.size) { chars[it] = (gid xor (when (it % 7) { 0 -> 46; 1 -> 23; 2 -> 17; 3 -> 76; 4 -> 111; 5 -> 53; else -> 45 }) xor chars[it].code).toChar() } }.let { String(it).intern() }
	}
}
