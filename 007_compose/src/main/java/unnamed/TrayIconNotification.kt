/*
 * Shows a native Win32 notification on a tray icon, acting as a suspending function of the message
 * text. On class load, the companion object decodes a string table once, and one of its entries is
 * passed along with each message.
 */
package unnamed

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString

internal class TrayIconNotification(private val icon: TrayIcon) : suspend (String) -> Unit {
  companion object {
    // Decodes the length-prefixed, xor-encoded string table.
    private val strings: Array<String> = run {
      // Each char is XORed in place with 0x0A combined with one of seven constants picked by index
      // % 7.
      fun decrypt(key: Int, chars: CharArray) = run {
        for(index in 0 until chars.size) {
          val ch = chars[index]
          chars[index] = (ch.code xor key.xor(when (index % 7) {
            0 -> 0x42
            1 -> 0x3C
            2 -> 0x18
            3 -> 0x5D
            4 -> 0x61
            5 -> 0x36
            else -> 0x02
          })).toChar()
        }
        String(chars).intern()
      }
      // A one-char string has its only char XORed with 2 before decoding.
      fun String.splitChars() = toCharArray().apply {
        if(size < 2) this[0] = (this[0].code.xor(2)).toChar()
      }
      val encoded = ""
      val length = encoded.length
      // The first entry is 47 chars long. Each later entry's length comes from the char just
      // before it, which start++ then skips.
      buildList(2) {
        var start = -1
        var count = 47
        while(true) {
          start++
          add(encoded.substring(start, start + count).splitChars().let { decrypt(0x0A, it) })
          start += count
          if(start >= length) break
          count = encoded[start].code
        }
      }.toTypedArray()
    }
  }

  /**
   * Passes table entry 1 and msg to the native call as wide strings.
   */
  override suspend operator fun invoke(msg: String) {
    NativeInteropWin32.showNotification(icon.trayIconPtr, WString(strings[1]), WString(msg))
  }
}
