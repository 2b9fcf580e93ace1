/*
 * Acts as a settings mutator that applies a user-chosen display name to a ChannelSettings object.
 * It reads ApplicationManagerImpl.controlFlag() once per call, and that flag decides how an empty
 * name is handled; a non-empty name is always written as given.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class RenameApplicationSettings(
  private val customName: String,
) : (ChannelSettings) -> Unit {
  override operator fun invoke(settings: ChannelSettings) {
    // The flag is read before any write, so the same value governs both the null assignment and
    // the later overwrite.
    val flag = ApplicationManagerImpl.controlFlag()
    // Example: customName "" with a null flag leaves settings.customName null; with a non-null
    // flag the name is first nulled, then set to ""; "Main" is set directly either way.
    if (customName.isEmpty()) {
      settings.customName = null
      // with a non-null flag the empty name is still written below
      if (flag == null) return
    }
    settings.customName = customName
  }
  companion object {
    @JvmStatic
    private val stateMessage: String
    init {
        stateMessage = decodeString(121,
            "".toCharBuffer())
    }
    private fun CharSequence.toCharBuffer(): CharArray {
        val chars = toString().toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }
    private fun decodeString(seed: Int, chars: CharArray): String {
        val iterator = chars.indices.iterator()
        var item: Int
        while (iterator.hasNext()) {
            val index = iterator.nextInt()
            when (index % 7) {
                0 -> {
                    item = 46
                }
                1 -> {
                    item = 5
                }
                2 -> {
                    item = 108
                }
                3 -> {
                    item = 12
                }
                4 -> {
                    item = 127
                }
                5 -> {
                    item = 59
                }
                else -> {
                    item = 21
                }
            }
            val itemIndex = seed xor item
            chars[index] = (chars[index].code xor itemIndex).toChar()
        }
        return String(chars).intern()
    }
  }
}
