/*
 * Reads and writes passwords in KDE Wallet over the D-Bus session bus. Every lookup or store
 * resolves the wallet again through getWallet. getWallet tries one interface/path pair from the
 * string table and, on any failure, a second pair. openWallet probes each proxy with
 * networkWallet, so an unreachable service fails at that point. isAvailable simply reports whether
 * this resolution succeeds. The companion builds the string table once, when the class loads.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

/**
 * An implementation for [KDE Wallet](https://userbase.kde.org/KDE_Wallet_Manager) credential store
 */
internal class KWalletBackend : KeychainBackend {
	companion object {
		private val strings: Array<String>

		/**
		 * Fills the table in two passes. Each pass starts with a fixed chunk length, then reads
		 * each next length from the character just before that chunk, and decodes every chunk with
		 * its pass key.
		 */
		init {
			val table = arrayOfNulls<String>(11)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = 16
			var index = -1
			while (true) {
				index++
				table[count++] = decode(84, unscramble(encoded.substring(index, index + chunkLength)))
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
				table[count++] = decode(77, unscramble(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = encoded[index].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = table as Array<String>
		}

		/**
		 * Only a one-character chunk gets its first character flipped; longer chunks pass through
		 * unchanged.
		 */
		private fun unscramble(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x41).toChar()
			}
			return chars
		}

		/**
		 * XORs each character with key xor a mask picked by position modulo 7, so index 8 uses the
		 * mask for 1, and interns the result.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 57
					1 -> 34
					2 -> 31
					3 -> 23
					4 -> 57
					5 -> 62
					else -> 65
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	/**
	 * Any throwable counts as unavailable, including a missing session bus or a failed probe.
	 */
	override fun isAvailable(): Boolean {
		return try {
			getWallet()
			true
		} catch (t: Throwable) {
			false
		}
	}

	override fun lookupPassword(service: String, account: String): String? {
		// getWallet runs once per call expression, so this line resolves and probes the wallet
		// twice before open.
		val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
		// service is passed twice, once before account and once last.
		return getWallet().readPassword(handle, service, account, service)
	}

	override fun storePassword(service: String, account: String, password: String) {
		val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
		getWallet().writePassword(handle, service, account, password, service)
	}

	/**
	 * A failure on the second pair propagates to the caller unchanged.
	 */
	private fun getWallet(): KWallet {
		return try {
			openWallet(strings[0], strings[3])
		} catch (t: Throwable) {
			openWallet(strings[2], strings[4])
		}
	}

	private fun openWallet(iface: String, path: String): KWallet {
		val connection = DBusConnection.getConnection(DBusConnection.SESSION)
		// Creating the proxy alone sends no call, so the probe below is what proves the service
		// answers.
		val dbus = connection.getRemoteObject(iface, path, KWallet::class.java) as KWallet

		// Probe the service so that an unreachable wallet fails here
		dbus.networkWallet()
		Logger.info(strings[7] + iface)
		return dbus
	}
}
