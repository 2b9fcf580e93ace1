/*
 * Checks whether an installed item or a patch is usable, turning every thrown error into false.
 * applyItem resolves a file name read from the item's raw JSON against the item's directory and
 * requires a non-empty name, a canonical path inside that directory and an existing regular file.
 * applyPatch requires one string field of the patch node to equal a fixed expected value. Each
 * failure goes through ThrowHelper.fail with a message from a string table that the companion
 * decodes once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

internal class PatchApplier private constructor() {

  /**
   * Because Throwable is caught, a parse error or a failed check in resolveTarget yields false
   * instead of propagating, and the resolved File is discarded.
   */
  fun applyItem(item: ProductDescriptor): Boolean {
    return try {
      resolveTarget(item, item.directory)
      true
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Same pattern as applyItem: any exception from verifyPatch becomes false.
   */
  fun applyPatch(patch: ProductConfig): Boolean {
    return try {
      verifyPatch(patch)
      true
    } catch (e: Throwable) {
      false
    }
  }

  internal fun resolveTarget(item: ProductDescriptor, directory: File): File {
    val json: fR = ProductEntry.parseJson(item.raw, false)
    val fileName = JsonHelper.getStringOr(JsonHelper.asObject(json.a(lookupStrings[0])).a(lookupStrings[6]))
    val target = File(directory, fileName)
    if (fileName.isEmpty()) {
      ThrowHelper.fail(lookupStrings[7])
    }
    // The resolved file must stay inside the item's directory
    val canonicalPath = target.canonicalPath
    // The separator is appended so that a sibling with the same prefix fails, e.g. /d/app2/x
    // against directory /d/app, and the directory itself fails too; a name like "../x"
    // canonicalises outside and is rejected.
    if (!canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
      ThrowHelper.fail(lookupStrings[4])
    }
    // This runs only after containment is proven, so a missing file or a directory is reported
    // separately from an escaping path.
    if (!target.isFile) {
      ThrowHelper.fail(lookupStrings[2])
    }
    return target
  }

  private fun verifyPatch(patch: ProductConfig) {
    val json = patch.node
    val value = JsonHelper.getStringOr(json.a(lookupStrings[10]))
    // The failure message appends the actual value that was read.
    if (value != lookupStrings[8]) {
      ThrowHelper.fail(lookupStrings[3] + value)
    }
  }

  companion object {
    /**
     * Decoded once, when the class is initialised.
     */
    private val lookupStrings: Array<String> = decodeStrings()

    // The string table is stored as two encoded blobs of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(11)
      // The returned count is the next free slot, so the second blob fills the array after the
      // first.
      val count = decodeChunks("", '\u0011', 11, result, 0)
      decodeChunks("", '\u0004', 106, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Each chunk is preceded by a char giving its length, and firstLength supplies the first one;
     * index lands on that length char and the next increment skips it.
     */
    private fun decodeChunks(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength.code
      var index = -1
      while (true) {
        index++
        out[count++] = decode(key, prepare(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
      }
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-char chunks receive this extra xor before decoding.
        chars[0] = (chars[0].code xor 2).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 chars and is xored with the per-blob key.
        val mask = when (i % 7) {
          0 -> 91
          1 -> 44
          2 -> 37
          3 -> 23
          4 -> 10
          5 -> 119
          else -> 2
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
