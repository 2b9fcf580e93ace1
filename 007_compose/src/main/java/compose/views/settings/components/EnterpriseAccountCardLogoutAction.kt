/*
 * Logs out an enterprise account when invoked as a no-argument callback. The work is launched on
 * enterpriseConfigManager as a coroutine, so invoke returns before it finishes. The steps run in a
 * fixed order: unregister the provider from the account manager, log out the primary account
 * through that provider, then leave the organization. If any step throws, the remaining steps are
 * skipped and the Throwable is logged with strings[0]. The companion builds that message table by
 * splitting a blob into length-prefixed chunks and XOR-decoding each one.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

private class EnterpriseAccountCardLogoutAction(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val primary: ToolboxEnterpriseAccount
) : () -> Unit {
  public override fun invoke() {
    enterpriseConfigManager.launch {
      try {
        accountManager.unregisterProvider(enterpriseAccountProvider)
        enterpriseAccountProvider.logout(
              account = primary
            )
        enterpriseConfigManager.leaveOrganization()
      } catch (t: Throwable) {
        Logger.error(
              t,
              strings[0]
            )
      }
    }
  }

  private companion object {
    // Decodes the packed, XOR-encrypted string blob into a table.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val out = arrayOfNulls<String>(2)
      var index = 0
      val blob = ""
      var chunkLength = '\u0019'.code
      var pos = 0
      while (true) {
        out[index++] = decrypt(37, toChars(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= blob.length) break
        chunkLength = blob[pos].code
        pos++
      }
      @Suppress("UNCHECKED_CAST")
      return out as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A single-char chunk gets an extra XOR with 0x64 first.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7, and each char is XORed with 37 xor mask.
        val mask = when (i % 7) {
          0 -> 28
          1 -> 39
          2 -> 70
          3 -> 121
          4 -> 59
          5 -> 70
          else -> 100
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
