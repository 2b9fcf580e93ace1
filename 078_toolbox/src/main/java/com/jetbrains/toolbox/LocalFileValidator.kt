/*
 * Validates downloaded items and patches before use: each public check runs a private step that
 * raises on a problem and turns any Throwable into false. An item passes when the relative path
 * read from its metadata names a regular file strictly inside its directory; a patch passes when
 * its settings declare one expected type. Field keys and messages come from a string table decoded
 * once in the object's init block.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/** Checks that downloaded items and patches are usable. */
object LocalFileValidator {

  /**
   * Returns true only when resolveItemFile completes; the resolved File is discarded, and a null
   * directory fails through the !! below.
   */
  fun verifyItem(item: ProductDescriptor): Boolean {
    return try {
      resolveItemFile(item, item.directory)
      true
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Any exception from the type check, including a missing settings field, yields false instead of
   * propagating.
   */
  fun verifyPatch(patch: AppInfoLite): Boolean {
    return try {
      checkPatchType(patch)
      true
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Resolves the item's file inside [directory]; fails when the name is empty, leads outside
   * [directory] or is not a regular file.
   */
  private fun resolveItemFile(item: ProductDescriptor, directory: File?): File {
    val node: fR = AppInfo.readNode(item.handle)
    val relativePath: String = node.a(strings[6]).asObject().a(strings[4]).getString()
    val file: File = File(directory, relativePath)
    if (relativePath.isEmpty()) {
      ExceptionThrower.throwWrapped(strings[10])
    }
    val canonicalPath: String = file.getCanonicalPath()
    // Appending the separator means only paths strictly below the directory pass: for directory
    // /data/app the prefix is /data/app/, so /data/app2/x and the directory itself fail, and a
    // path with .. segments is judged after canonicalization.
    val exactPrefix: String = directory!!.getCanonicalPath() + File.separator
    if (!canonicalPath.startsWith(exactPrefix)) {
      ExceptionThrower.throwWrapped(strings[8])
    }
    if (!file.isFile()) {
      ExceptionThrower.throwWrapped(strings[9])
    }
    return file
  }

  /** Fails unless the patch declares the expected type. */
  private fun checkPatchType(patch: AppInfoLite) {
    val type: String = patch.settingsNode.a(strings[0]).getString()
    if (type != strings[2]) {
      ExceptionThrower.throwWrapped(strings[5] + type)
    }
  }

  private val strings: Array<String>

  private fun toXorChars(text: String): CharArray {
    val chars: CharArray = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 36).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    var index = 0
    while (index < chars.size) {
      val c: Char = chars[index]
      val slot = index % 7
      val mask =
          if (slot != 6) {
            if (slot != 5) {
              if (slot != 4) {
                if (slot != 3) {
                  if (slot != 2) {
                    if (slot != 1) {
                      if (slot != 0) 114 else 14
                    } else 35
                  } else 34
                } else 35
              } else 114
            } else 19
          } else 36
      // Each char is XORed with the key combined with a mask chosen by index mod 7, so applying
      // the same step twice restores the input.
      chars[index] = (c.code xor (key xor mask)).toChar()
      index++
    }
    return String(chars).intern()
  }

  // Decodes the string table: two sources, each a run of length-prefixed chunks.
  init {
    val decoded = arrayOfNulls<String>(11)
    var index = 0
    var source = ""
    var length = "".length
    var chunkLength = 4
    var key = 127
    var secondPart = false
    var position = -1
    while (true) {
      position++
      decoded[index++] = decodeString(key, toXorChars(source.substring(position, position + chunkLength)))
      position += chunkLength
      if (position < length) {
        chunkLength = source[position].code
        continue
      }
      if (secondPart) {
        break
      }
      source = ""
      length = "".length
      chunkLength = 27
      key = 83
      secondPart = true
      position = -1
    }
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }
}
