/*
 * Replaces the config of a settings object's last update with a NamedValue whose first field is
 * the absolute path of the save lambda's file. The existing config value is kept when it is
 * present and non-empty; otherwise the third stored string is used. The stored strings are decoded
 * once into a companion array by splitting a packed string on length prefixes and undoing a
 * position-dependent XOR.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.NamedValue
import com.jetbrains.toolbox.serialization.ToolboxSettings

private class FilePathUpdater(private val saveLambda: FileSaveLambda) : (ToolboxSettings) -> Unit {
    override fun invoke(p1: ToolboxSettings) = updateFilePath(p1)
    fun updateFilePath(settings: ToolboxSettings) {
        val config = settings.getLastUpdate().getConfig()
        var s: String? = config?.getValue()
        // A missing config and an empty value both fall back to messages[2].
        if(s == null || s.isEmpty()) {
            s = messages[2]
        }

        val lastUpdate = settings.getLastUpdate()
        val absolutePath = saveLambda.file.absolutePath
        // The path goes first and the kept or fallback value second in the new NamedValue.
        lastUpdate.setConfig(NamedValue(absolutePath, s))
    }

   private companion object {
      // Stored as length-prefixed chunks, each one decoded on its own
      val messages: Array<String?> = arrayOfNulls<String>(3).also { result ->
         var count = 0
         val packed = ""
         val length = packed.length
         var chunkLength = '\u0002'.code
         var offset = -1
         while(true) {
            offset++
            result[count++] = decodeText(93, prepareChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if(offset >= length) {
               break
            }
            chunkLength = packed[offset].code
         }
      }

      private fun prepareChars(text: String): CharArray {
         val chars: CharArray = text.toCharArray()
         val size: Int = chars.size
         // Only single-character chunks get this extra XOR with 74 before decodeText runs.
         if(size < 2) {
            chars[0] = (chars[0].code xor 74).toChar()
         }

         return chars
      }

      // Reverses the per-position XOR mask applied to stored strings
      private fun decodeText(key: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index: Int = 0

         while(true) {
            if(length <= index) {
               return String(chars).intern()
            }

            val mask: Int = when(index % 7) {
               0 -> 104
               1 -> 35
               2 -> 107
               3 -> 48
               4 -> 124
               5 -> 97
               else -> 74
            }
            // Key and mask are combined first. At index 3 the mask is 48, so the char is XORed
            // with 93 xor 48 = 109.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            ++index
         }
      }
   }
}
