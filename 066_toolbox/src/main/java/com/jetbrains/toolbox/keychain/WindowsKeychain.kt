/*
 * Keeps one secret per account in the Windows credential store through CredAdvapi32, as generic
 * credentials keyed by the account alone. Read and write both ignore the service argument.
 * getPassword reads the native credential and frees it. setPassword writes a credential, or
 * deletes it when the password is empty. Native errors never escape: reads return null and writes
 * are silently dropped.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OsType
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.oi
import kotlin.text.Bd
import org.tinylog.kotlin.Logger

class WindowsKeychain : CredentialStore {

	override fun isAvailable() = OsType.isWindows()

	/**
	 * Returns null both when CredRead fails and when anything throws. The finally block frees the
	 * native credential in either case, provided CredRead filled pCredential.
	 */
	override fun getPassword(service: String, account: String): String? {
		val pCredential = PCREDENTIAL()
		return try {
			// 1 = generic credential type
			if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pCredential)) {
				val cred = CREDENTIAL(pCredential.credential!!)
				val blobBuffer = cred.CredentialBlob
				// A null blob becomes an empty array, so a stored empty blob reads back as an
				// empty string rather than null.
				var credentialBlob = blobBuffer?.getByteArray(0, cred.CredentialBlobSize) ?: ByteArray(0)
				String(credentialBlob, Bd.a)
			} else {
				Logger.a(strings[2] + account + strings[3] + oi.a())
				null
			}
		} catch (e: Throwable) {
			Logger.c(e)
			null
		} finally {
			pCredential.credential?.let {
				CredAdvapi32.INSTANCE.CredFree(it)
			}
		}
	}

	override fun setPassword(service: String, account: String, password: String) {
		// An empty password means removal, so this method never stores a zero-length blob.
		if (password.isEmpty()) {
			// Worst case it will not remove anything
			try {
				CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
			} catch (_: Throwable) {
			}
			return
		}

		// The account is used as both target name and user name, which lets CredRead and
		// CredDelete, which look up by account, find this entry.
		val credential = buildCredential(account, account, password.toByteArray(Bd.a))
		// Worst case it will not do anything
		try {
			CredAdvapi32.INSTANCE.CredWrite(credential, 0)
		} catch (_: Throwable) {
		}
	}

	private fun buildCredential(key: String, username: String, credentialBlob: ByteArray) = CREDENTIAL().apply {
		Flags = 0
		// generic credential
		Type = 1
		TargetName = WString(key)
		// The size must match the array, because getPassword reads back exactly CredentialBlobSize
		// bytes.
		CredentialBlobSize = credentialBlob.size
		CredentialBlob = byteArrayPointer(credentialBlob)
		// persisted for the local machine
		Persist = 2
		UserName = WString(username)
	}

	companion object {
		private val strings: Array<String?>

		// Decodes the obfuscated string table: chunks after the first are prefixed by their length
		init {
			// Two passes fill these eight slots. Together they must yield at most eight chunks.
			val decoded = arrayOfNulls<String>(8)
			var count = 0
			var source = ""
			var length = source.length
			var chunkLength = 7
			var offset = 0
			var key = 11
			var lastPass = false
			// Each pass decodes one chunk with the current key. Every later chunk's length is the
			// code of the character just before it: a code of 5 at offset 7 makes the next chunk
			// cover offsets 8 to 12. When a source runs out, the second source is loaded with key
			// 126, and the loop stops after that pass.
			while (true) {
				decoded[count++] = decodeString(key, prepareChars(source.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset < length) {
					chunkLength = source[offset].code
					offset++
					continue
				}
				if (lastPass) break
				source = ""
				length = source.length
				chunkLength = 7
				offset = 0
				key = 126
				lastPass = true
			}
			strings = decoded
		}

		private fun prepareChars(value: String) = value.toCharArray().also { if (it.size < 2) { it[0] = (it[0].code xor 0x41).toChar() } }

		/**
		 * XORs each character in place with gid and with one of seven constants chosen by its
		 * index mod 7, then interns the result.
		 */
		private fun decodeString(gid: Int, chars: CharArray) = chars.also { for (it in 0 until it.size) { chars[it] = (gid xor (when (it % 7) { 0 -> 10; 1 -> 118; 2 -> 72; 3 -> 93; 4 -> 52; 5 -> 96; else -> 65 }) xor chars[it].code).toChar() } }.let { String(it).intern() }
	}
}
