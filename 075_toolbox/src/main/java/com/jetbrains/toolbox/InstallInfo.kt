/*
 * Gives read-only views over an fR settings value. Each property passes one entry of a shared
 * string table to settings.a and turns the result into a string, list, ProductEntry list or File.
 * Nothing is cached, so every read goes back to settings. The companion's init block fills the
 * eleven-slot table once at class load, before any instance exists. homeDir and dataDir both go
 * through resolveFile, which reaches a nested object via the table entry at index 5.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class InstallInfo(private val settings: fR) {
  /**
   * Read from the companion table per instance; resolveFile hands it to settings.a before looking
   * up the named entry.
   */
  private val folderName: String? = strings[5]

  val label: String get() = settings.a(strings[10]).readString("")

  val version: String get() = settings.a(strings[2]).readString("")

  val names: List<String> get() = settings.a(strings[9]).toArray().map { it.asString() }

  val channel: String get() = settings.a(strings[6]).readString("")

  /**
   * The safe call makes this null when settings.a yields null, where other properties would throw.
   */
  val build: String? get() = settings.a(strings[7])?.t()

  val items: List<ProductEntry> get() = settings.a(strings[3]).toArray().map { ProductEntry(it.toObjectOrEmpty()) }

  fun resolveFile(entryName: String): File? {
    val folderName = FileUtils.normalizePath(settings.a(this.folderName).toObject().a(entryName).asString())
    // An empty normalized path gives null, so callers never get a File for an empty path.
    return if (folderName.isNotEmpty()) File(folderName) else null
  }

  val homeDir: File? get() {
    // The !! throws if the init loop left slot 8 unfilled.
    return resolveFile(strings[8]!!)
  }

  val dataDir: File? get() {
    return resolveFile(strings[4]!!)
  }

  companion object {
    private val strings = arrayOfNulls<String>(11)

    // Decodes the string table: two blobs of length-prefixed segments, each blob with its own key
    init {
      // Per blob, the first segment length is preset. Each later length is the char right after
      // the previous segment. Each segment is unmasked into the next table slot. The second pass
      // switches length and key.
      var count = 0
      var str: String = ""
      var lSegLen = 4
      var toDec = 62
      for (pass in 0 until 2) {
        var strIndex = -1
        while (true) {
          strIndex++
          val xStr: String = str.substring(strIndex, strIndex + lSegLen)
          strings[count++] = xorP7Decode(toDec, xorP7toCharc(xStr))
          strIndex += lSegLen
          if (strIndex >= str.length) break
          lSegLen = str[strIndex].code
        }
        str = ""
        lSegLen = 22
        toDec = 23
      }
    }

    private fun xorP7toCharc(xStr: String): CharArray {
      var xorP7toCharc: CharArray = xStr.toCharArray()
      if (xorP7toCharc.size < 2) { xorP7toCharc[0] = (xorP7toCharc[0].code xor 73).toChar() }
      return xorP7toCharc
    }

    private fun xorP7Decode(toDec: Int, xs: CharArray): String {
      for (tt in 0 until ((xs.size))) {
        var busygavno = xs[tt]
        var dehash: Int
        when (tt % 7) {
          0 -> dehash = 30
          1 -> dehash = 71
          2 -> dehash = 8
          3 -> dehash = 74
          4 -> dehash = 103
          5 -> dehash = 22
          else -> dehash = 73
        }
        // Key is blob key xor a 7-step cycle; e.g. position 8 gives 8 % 7 = 1, so 62 xor 71 = 121.
        xs[tt] = (busygavno.code xor (toDec xor dehash)).toChar()
      }
      var result = String(xs).intern()
      return result
    }
  }
}
