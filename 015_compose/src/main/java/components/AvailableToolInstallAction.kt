/*
 * Wraps a request to install one application build as a suspend action taking a coroutine scope,
 * so a caller can keep it as a value and run it later. Invoking it forwards the stored application
 * type and build to the application manager, and the companion builds a message string by XOR when
 * it is initialized.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.CoroutineScope

public class AvailableToolInstallAction(
  private val applicationManager: ApplicationManager,
  private val applicationType: String,
  private val build: String
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument goes unused, and the install runs in whatever coroutine calls invoke.
   */
  public override suspend fun invoke(scope: CoroutineScope) {
    applicationManager.installApplication(applicationType = applicationType, build = build)
  }

  private companion object {
    private val illegalStateMessage: String = decodeString(24, decodeChars(""))

    private fun decodeChars(encoded: String): CharArray {
      val c = encoded.toCharArray()
      // A one-char input gets an extra XOR with 114, the same value as the mask's last case;
      // longer arrays are returned as they are.
      if (c.size < 2) {
        c[0] = (c[0].code xor 114).toChar()
      }
      return c
    }

    // XORs every char with the key and a repeating seven-value mask.
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, and each char is XORed with key xor mask, for
        // example 24 xor 16 = 8 at position 0.
        val mask = when (i % 7) {
          0 -> 16
          1 -> 92
          2 -> 49
          3 -> 46
          4 -> 69
          5 -> 6
          else -> 114
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded results share one String instance.
      return String(chars).intern()
    }
  }
}
