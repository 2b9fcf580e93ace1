package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

/**
 * KDE Wallet (KWallet) credential store implementation via D-Bus.
 */
class KWalletBackend : CredentialStore {

  companion object {
    private val strings: Array<String> = decodeStrings()

    /** Decodes the class's encrypted string table. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val local = arrayOfNulls<String>(11)
      var idx = 0
      var enc = ""
      var len = enc.length
      var chunkLength = 18
      var pos = -1
      var key = 64
      var lastBlock = false
      while (true) {
        pos++
        local[idx++] = decode(key, unmask(enc.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < len) {
          // Each following chunk is prefixed by its length
          chunkLength = enc[pos].code
          continue
        }
        if (lastBlock) break
        // The second block has its own key and first chunk length
        enc = ""
        len = enc.length
        chunkLength = 17
        pos = -1
        key = 66
        lastBlock = true
      }
      return local as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val buf = chunk.toCharArray()
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x23).toChar()
      }
      return buf
    }

    private fun decode(key: Int, buf: CharArray): String {
      for (i in buf.indices) {
        val mask = when (i % 7) {
          0 -> 56
          1 -> 76
          2 -> 35
          3 -> 14
          4 -> 123
          5 -> 6
          else -> 35
        }
        buf[i] = (buf[i].code xor (key xor mask)).toChar()
      }
      return String(buf).intern()
    }
  }

  override fun isAvailable(): Boolean {
    return try {
      getWallet()
      true
    } catch (t: Throwable) {
      false
    }
  }

  override fun readPassword(service: String, account: String): String? {
    val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
    return getWallet().readPassword(handle, service, account, service)
  }

  override fun writePassword(service: String, account: String, password: String) {
    val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
    getWallet().writePassword(handle, service, account, password, service)
  }

  /**
   * Opens the wallet service, falling back to the second bus name and path.
   */
  private fun getWallet(): KWallet {
    return try {
      openWallet(strings[8], strings[9])
    } catch (t1: Throwable) {
      openWallet(strings[3], strings[0])
    }
  }

  /** Connects over the session bus and checks that the wallet responds. */
  private fun openWallet(busName: String, path: String): KWallet {
    val proxy = DBusConnection.getConnection(DBusConnection.SESSION).getRemoteObject(busName, path, KWallet::class.java)
    proxy.networkWallet()
    Logger.info(strings[6] + busName)
    return proxy
  }
}
