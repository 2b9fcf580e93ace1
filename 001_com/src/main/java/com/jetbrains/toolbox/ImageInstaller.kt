/*
 * Checks local installations and patches, turning every failure into a false result. An installed
 * tool passes when the Java path in its settings is non-empty, stays inside its own directory once
 * canonicalised, and names a regular file. A patch passes only when its path equals one fixed
 * table entry. The checks report failures through ErrorThrower, and the public methods catch them.
 * The string table is filled once when the companion is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PatchInfo
import java.io.File

/**
 *  Validates local installations and patches.
 */
class ImageInstaller private constructor() {
  /**
   * Eight table slots are filled by two passes; the second pass starts at the slot count returned
   * by the first.
   */
  companion object {
    // Strings are kept encoded and decoded once when the class is loaded.
    private val strings = Array(8) { "" }.also {
      val count = fillTable(it, 0, 43, "", 28)
      fillTable(it, count, 88, "", 36)
    }

    /**
     * Cuts the encoded text into chunks and decodes each into the next slot, returning the index
     * of the next free slot.
     */
    private fun fillTable(table: Array<String>, start: Int, seed: Int, encoded: String, firstChunk: Int): Int {
      var count = start
      var chunk = firstChunk
      var index = -1
      while (true) {
        index++
        table[count++] = decode(seed, prepare(encoded.substring(index, index + chunk)))
        index += chunk
        if (index >= encoded.length) return count
        // The next chunk's length is the character code right after the current chunk; the
        // increment at the top of the loop steps past that character.
        chunk = encoded[index].code
      }
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      // Only a one-character chunk gets this extra xor before decoding.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x18).toChar()
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The key repeats every seven positions and is xored with the seed before being applied.
        val key = when (index % 7) {
          0 -> 75
          1 -> 92
          2 -> 94
          3 -> 10
          4 -> 55
          5 -> 5
          else -> 24
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }


  /**
   * Returns true only when resolveImagePath finishes; any Throwable, including those from
   * ErrorThrower, yields false.
   */
  fun verifyItem(item: InstalledTool): Boolean {
    return try {
      val appPath = item.file
      val imagePath = resolveImagePath(item, appPath)
      return true
    } catch (e: Throwable) {
      return false
    }
  }

  fun verifyPatch(item: PatchInfo): Boolean {
    return try {
      checkPatchPath(item)
      return true
    } catch (e: Throwable) {
      return false
    }
  }

  private fun resolveImagePath(myBaseImage: InstalledTool, appPath: File): File {
    val javaPathFromMetadata = myBaseImage.settings.intellijPlatform?.javaPath
    // Fails on a missing platform section, a null path or an empty path.
    if (javaPathFromMetadata.isNullOrEmpty()) ErrorThrower.throwWithCause(strings[6])

    val imagePath = File(appPath, javaPathFromMetadata)
    val imagePathCanonical = imagePath.canonicalPath
    // Appending the separator stops a sibling with the same prefix, such as /opt/app2 for
    // /opt/app, from passing. It also rejects a path that resolves to the app directory itself.
    if (!imagePathCanonical.startsWith(appPath.canonicalPath + File.separator)) {
      ErrorThrower.throwWithCause(strings[2])
    }

    if (!imagePath.isFile) ErrorThrower.throwWithCause(strings[3])
    return imagePath
  }

  private fun checkPatchPath(patch: PatchInfo) {
    val path = patch.path

    // Any other path fails, with table entry 7 followed by the path as the message.
    if (path != strings[5]) {
      ErrorThrower.throwWithCause(strings[7] + path)
    }
  }

}
