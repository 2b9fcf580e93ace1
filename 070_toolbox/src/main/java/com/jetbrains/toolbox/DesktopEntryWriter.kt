/*
 * Builds and maintains a desktop entry file. writeDesktopEntry merges required key/value pairs,
 * keys already in the file and customizable defaults, rewrites the file only when something
 * differs, and then calls refreshDatabase to run an external program found through DefaultDirs.
 * getIconContent decodes a base64 icon and compares it with the icon file already on disk. All
 * literal text comes from the companion's strings table, which is decoded once when the class
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File
import java.util.Arrays
import java.util.Base64
import org.tinylog.kotlin.Logger

class DesktopEntryWriter private constructor() {

  // Returns the decoded icon, or null when the existing icon file already holds the same image
  internal fun getIconContent(feedItem: PluginDescriptor, iconFile: File): ByteArray? {
    val iconContent: ByteArray?
    // base64 decode the image
    val sub = feedItem.iconUrl.drop(strings[5].length)
    // Decoding runs before the existence check, so malformed base64 throws even when the icon file
    // already exists.
    val data = Base64.getDecoder().decode(sub.toByteArray(Charsets.UTF_8))

    if (iconFile.exists()) {
      // encode the existing icon to compare it with the new data
      val encoded = Base64.getEncoder().encode(iconFile.readBytes())

      // The comparison is between base64 texts, not raw bytes, which is why the existing file is
      // re-encoded first.
      val identicalIcons = Arrays.equals(encoded, sub.toByteArray(Charsets.UTF_8))
      iconContent = if (identicalIcons) null else data
    } else {
      iconContent = data
    }
    return iconContent
  }

  internal fun writeDesktopEntry(path: String, updatedDotDesktop: Map<String, String>, customizableFields: Map<String, String> = emptyMap()) {
    val desktopFile = File(path)
    // A missing file always needs writing. For an existing file, the flag becomes true when a
    // shared key's value differs, a null value is read, or a required key is absent.
    var needsUpdate = !desktopFile.exists()
    val existingEntries: MutableMap<String, String> = LinkedHashMap()
    val entries: MutableMap<String, String> = updatedDotDesktop.toMutableMap()
    val customFields: MutableMap<String, String> = customizableFields.toMutableMap()

    if (desktopFile.exists()) {
      val desktopFileValues = desktopFile.readDesktopEntries()
      for (k in desktopFileValues.keys) {
        val value = desktopFileValues[k]
        if (value != null) {
          // Keys that appear in both maps only affect needsUpdate. Keys unknown to
          // updatedDotDesktop are carried over with their current values.
          if (entries.containsKey(k)) {
            needsUpdate = needsUpdate || value != entries[k]
          } else {
            // we need to remember customizable fields that are already present to keep their existing value
            customFields.remove(k)
            existingEntries += k to value
          }
        } else {
          needsUpdate = true
        }
      }
      if (!needsUpdate) {
        // look if there are new entries in the current desktopFileValues object
        for (requiredKey in updatedDotDesktop.keys) {
          // The flag is reassigned on each pass, but the break stops at the first absent key, so
          // it ends true only if some required key is missing.
          needsUpdate = requiredKey !in desktopFileValues.keys
          if (needsUpdate) break
        }
      }
    }

    // Custom fields still left here are absent from the file, so they alone force a rewrite even
    // when nothing else changed.
    if (!needsUpdate && customFields.isEmpty()) return

    // The output begins with the text of strings[7], and each entry is appended on its own line as
    // key=value.
    var desktopFileOutput = strings[7]
    // File values take priority. For example, if the file holds X=1 and customizableFields holds
    // X=2 (X not required), X was removed from customFields, so X=1 is written.
    entries.putAll(existingEntries)
    entries.putAll(customFields)
    for (entryKey in entries.keys) {
      desktopFileOutput += "\n$entryKey=${entries[entryKey]}"
    }

    desktopFile.writeText(desktopFileOutput)

    // The file becomes readable by everyone, and writable and executable by its owner only.
    desktopFile.setReadable(true, false)
    desktopFile.setWritable(true, true)
    desktopFile.setExecutable(true, true)

    // Reached only after an actual write.
    refreshDatabase()
  }

  internal fun refreshDatabase() {
    // When the executable is found, it is run as the user with one argument and the method
    // returns; otherwise Logger.a is called with strings[11].
    DefaultDirs.findExecutable(strings[1])?.let {
      ProcessRunner.runAsUser(it, listOf(strings[3]))
      return
    }
    Logger.a(strings[11])
  }

  internal fun getDesktopFilePath(): String {
    val desktopEntriesDir = File(DefaultDirs.getLocalDataDirPath())
    // The result is the absolute path of strings[12] under the local data directory.
    return desktopEntriesDir.resolveFile(strings[12]).absolutePath
  }

  companion object {

    /**
     * Filled once at class initialisation; every index used above must be below the 16 slots.
     */
    private val strings: Array<String> = decodeStrings()

    // Unpacks two blocks of length-prefixed encoded strings, each block with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(16)
      // The second block starts writing at the index where the first block stopped, so both blocks
      // fill one array.
      var count = unpack("", 18, 13, result, 0)
      count = unpack("", 50, 76, result, count)
      return result as Array<String>
    }

    /**
     * The first length is passed in, and each later length is the code of the character after the
     * previous chunk. For example, with firstLength 18 the first chunk is chars 0..17, the char at
     * 18 gives the next length, and reading resumes at 19.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[count++] = decode(key, data.substring(pos, pos + length))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
      }
      return count
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A one-character chunk gets an extra xor with 0x45 before the positional masks.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x45).toChar()
      }
      for (i in chars.indices) {
        // The mask cycles through seven values by position, and each character is xored with key
        // xor mask.
        val mask = when (i % 7) {
          0 -> 102
          1 -> 67
          2 -> 49
          3 -> 94
          4 -> 108
          5 -> 2
          else -> 69
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern returns the pooled instance shared by all equal strings.
      return String(chars).intern()
    }
  }

}
