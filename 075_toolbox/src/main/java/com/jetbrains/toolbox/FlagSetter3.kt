/*
 * Wraps a boolean into an action on a SettingsStore: invoking the instance passes the flag
 * captured at construction to setNotifications. The companion also derives one string when the
 * class is initialized, by XOR-decoding characters with a base key and a seven-entry table.
 */
package com.jetbrains.toolbox

internal class FlagSetter3 constructor(private val enabled: Boolean) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    store.setNotifications(enabled)
  }

  companion object {
    /**
     * Runs once, at class initialization, with 52 as the base key for every character.
     */
    private val key = decodeString(52, decodeChars(""))
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x53).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        // Position picks the table entry cyclically; for example, index 9 gives 9 % 7 = 2, the
        // third entry.
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x63
          1 -> 0x6f
          2 -> 0x08
          3 -> 0x62
          4 -> 0x02
          5 -> 0x15
          else -> 0x53
        }
        // XOR is its own inverse, so running the same step over the output restores the input.
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }
  }
}
