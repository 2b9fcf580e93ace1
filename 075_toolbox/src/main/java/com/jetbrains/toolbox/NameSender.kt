package com.jetbrains.toolbox

internal class NameSender constructor(private val name: String) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    store.setInstallPath(name)
  }

  companion object {
    private val key = decodeString(21, decodeChars(""))
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        // Only a one-character input takes this branch, so that character is XORed twice: once
        // here and once in decodeString.
        data[0] = (data[0].code xor 0x24).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x11
          1 -> 0x0f
          2 -> 0x7f
          3 -> 0x22
          4 -> 0x73
          5 -> 0x64
          else -> 0x24
        }
        // The effective key for a character is secretKey XOR keyChar, so the base key changes
        // every position's result.
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      // Interning lets equal decoded strings share one instance.
      return String(data).intern()
    }
  }
}
