/*
 * Keeps each channel's value in one fixed-name file inside that channel's canonical directory,
 * implementing ItemCache's load and store hooks. loadValue reads the file through NodeFileStore
 * and turns any failure into null, so ItemCache.withValue then skips its body. storeValue
 * serializes through ReportFileStore, compares the result with the file's current text and writes
 * only on a difference, then dispatches the key so readers of entries see which channels changed.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File

import org.tinylog.a.W7

/**
 * A file based cache that keeps each value in a file inside the channel's directory.
 */
class FileItemCache : ItemCache() {

  /**
   * Queue to dispatch changes of already cached items.
   */
  private val store = Queue<ChannelLocation>()

  override fun loadValue(key: ChannelLocation): fR? {
    return try {
      NodeFileStore.readTree(getFile(key))
    } catch (t: Throwable) {
      // Throwable is caught, so a missing file and an unreadable one both end as null.
      W7.i.c(strings3[2] + strings3[9] + t.message)
      null
    }
  }

  override fun storeValue(key: ChannelLocation, value: fR) {
    // Returns before any file access, so nothing is written or dispatched for such keys.
    if (key.isDetected) {
      W7.i.d(strings3[0])
      return
    }
    val ready = getFile(key)
    // A file that does not exist is compared as strings3[10].
    val r1 = if (ready.exists()) ready.readText() else strings3[10]
    val r2 = ReportFileStore.serialize(value)

    // Equal text skips both the write and the dispatch, so storing the same value twice dispatches
    // once.
    if (r1 != r2) {
      try {
        ready.writeText(r2)
        W7.i.b(strings3[6] + ready.canonicalPath)
        W7.i.b(strings3[1] + r1 + strings3[12] + r2 + strings3[3])
        // Runs only after writeText succeeded; a throwing write jumps to the catch and nothing is
        // dispatched.
        store.dispatch(key)
      } catch (t: Throwable) {
        W7.i.d(t, strings3[8])
      }
    }
  }

  private fun getFile(key: ChannelLocation): File {
    // Keys sharing a canonicalDirectory share this one file.
    return  File(key.canonicalDirectory, strings3[7])
  }

  /**
   * Channels whose cached value has been written.
   */
  val entries: ReadOnlyQueue<ChannelLocation>
    get() = store.flow

  /**
   * Same decoding scheme as the other tables: d 8 for the first source starting at chunk length
   * 31, d 12 for the second starting at 7, and single-char chunks get an extra XOR with 69.
   */
  companion object {
    // Decodes the string table
    private val strings3 = run {
      val decodedStrings = Array(13) { "" }

      var index = 0
      var encodedString = ""
      var length = encodedString.length
      var c = '\u001F'
      var i = -1
      l1@ while (true) {
        var d = 8
        i++
        var sub = encodedString.substring(i, i + c.code)
        var xorKey = -1
        while (true) {
          val chars = decodeChars(sub)
          val decodedChar = decodeString10(d, chars)
          when (xorKey) {
            0 -> {
              decodedStrings[index++] = decodedChar
              i += c.code
              if (i < length) {
                c = encodedString[i]
              } else {
                break@l1
              }
            }
            else -> {
              decodedStrings[index++] = decodedChar
              i += c.code
              if (i >= length) {
                encodedString = ""
                length = encodedString.length
                c = '\u0007'
                i = -1
              } else {
                c = encodedString[i]
                break
              }
            }
          }
          d = 12
          i++
          sub = encodedString.substring(i, i + c.code)
          xorKey = 0
        }
      }
      decodedStrings
    }

    private fun decodeChars(encodedString: String): CharArray {
      val charArray = encodedString.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 69).toChar()
      }
      return charArray
    }

    private fun decodeString10(d: Int, chars: CharArray): String {
      chars.forEachIndexed { index, currentChar ->
        val xorKey = when (index % 7) {
          0 -> 46
          1 -> 73
          2 -> 17
          3 -> 37
          4 -> 38
          5 -> 120
          else -> 69
        }
        // For example index 0 with d 8 uses mask 8 xor 46 = 38.
        chars[index] = (currentChar.code xor (d xor xorKey)).toChar()
      }
      return String(chars).intern()
    }

  }
}
