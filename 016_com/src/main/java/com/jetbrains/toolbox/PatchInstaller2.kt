/*
 * Runs two checks and turns each into a Boolean. tryInstall resolves a file named in the app's
 * manifest and requires it to be a regular file inside the install directory. tryVerifyPatch
 * requires one metadata field of a patch to equal an expected value. Any Throwable raised on the
 * way, including those from ThrowHelper, becomes false. The string table is built once when the
 * companion loads.
 */
package com.jetbrains.toolbox

import java.io.File

class PatchInstaller2 private constructor() {
  /**
   * The resolved File is discarded, and only whether resolution threw matters.
   */
  public fun tryInstall(localInfo: InstalledApp): Boolean {
    return try {
      resolveFile(localInfo, localInfo.installDir)
      true
    }
    catch (e: Throwable) {
      false
    }
  }

  /**
   * verifyPatch returns nothing, so success means only that no exception escaped.
   */
  public fun tryVerifyPatch(json: AppSettingsKeys): Boolean {
    return try {
      verifyPatch(json)
      true
    }
    catch (e: Throwable) {
      false
    }
  }

  /**
   * The checks run in a fixed order: empty name, then containment, then existence as a file. The
   * first one that fails ends the call.
   */
  private fun resolveFile(localInfo: InstalledApp, installDir: File): File {
    val path = EntryPath.fromConfig(localInfo.manifest)
    val fileName = path.a(STRINGS[9]).asObject().a(STRINGS[7]).string()
    val file = File(installDir, fileName)

    if (fileName.isEmpty()) {
      ThrowHelper.throwWrapped(STRINGS[10])
    }

    // Canonical paths resolve "." and ".." segments and symbolic links, so a name that escapes
    // through them is caught.
    val canonical = file.canonicalPath
    // The trailing separator stops a sibling such as /opt/app2/x from passing for /opt/app. It
    // also rejects a name that resolves to the install directory itself.
    val parent = installDir.canonicalPath + File.separator

    // The resolved file must stay inside the install directory.
    if (!canonical.startsWith(parent)) {
      ThrowHelper.throwWrapped(STRINGS[5])
    }

    // isFile is false for directories and for paths that do not exist.
    if (!file.isFile) {
      ThrowHelper.throwWrapped(STRINGS[6])
    }

    return file
  }

  private fun verifyPatch(json: AppSettingsKeys) {
    val pp = json.metadata
    val kind = pp.a(STRINGS[0]).string()

    if (kind != STRINGS[1]) {
      // The message includes the actual value found, to help diagnosis.
      ThrowHelper.throwWrapped(STRINGS[8] + kind)
    }
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from two length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(11)
      val next = decodeSegment("", 4, 109, table, 0)
      decodeSegment("", 17, 71, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
          break
        }
        length = data[offset].code
        offset++
      }
      return index
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 68
          1 -> 69
          2 -> 122
          3 -> 21
          4 -> 48
          5 -> 111
          else -> 21
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
