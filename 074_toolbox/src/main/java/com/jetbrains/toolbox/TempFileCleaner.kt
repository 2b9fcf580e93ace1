/*
 * Runs an UpdateInstaller for each ToolboxItem in list order, skipping any item whose path is in
 * the excluded files. Every skip and attempt is logged. A failure does not stop the loop: each
 * error is kept, and once all items are tried the errors are passed together to
 * ErrorReporter.throwAll. Log texts come from a nine-entry table filled once when the companion
 * initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

public class TempFileCleaner(
  private val processes: List<ToolboxItem>,
  private val files: List<File>,
  private val action: suspend (ToolboxItem) -> Unit,
  private val dispatcher: ProgressReporter
) {
  public suspend fun run() {
    val errors = ArrayList<Throwable>()
    for (process in processes) {
      // File.equals compares path strings without resolving them, so "a/b" and "./a/b" do not
      // match.
      if (files.contains(File(process.path()))) {
        Logger.info("""${strings[5]}${process.details().name()}${strings[2]}""")
        continue
      }

      Logger.info("""${strings[8]}$process""")

      try {
        // Throwable is caught so one failing item still lets the remaining items install.
        UpdateInstaller(process, { action(process) }, dispatcher).install()
      } catch (err: Throwable) {
        Logger.b("""${strings[4]}${process.path()}${err.message}""")
        errors.add(err)
      }
    }

    if (errors.isEmpty()) return

    ErrorReporter.throwAll(errors)
  }

  private companion object {
    private val strings: Array<String> = unpackStrings()

    // Fills the table from two packed, length-prefixed sources.
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      // Two sources fill this table: the first writes from slot 0, and the second continues at the
      // index the first call returns.
      val result = arrayOfNulls<String>(9)
      val next = unpackInto(result, 0, "", 10, 92)
      unpackInto(result, next, "", 5, 119)
      return result as Array<String>
    }

    /**
     * The first segment has the given length, and each later length is the char code just before
     * its segment. With firstLength 10, chars 0–9 fill target[start]; if more remains, char 10
     * gives L and chars 11..10+L fill the next slot. The function returns the next free index.
     */
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = decode(key, toChars(packed.substring(position, position + length)))
        position += length
        if (position >= packed.length) break
        length = packed[position].code
        position++
      }
      return index
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      return chars
    }

    /**
     * Works like an XOR with key xor a position mask cycling every 7 chars, so the same key undoes
     * it.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        val mask = when (n % 7) {
          0 -> 42
          1 -> 40
          2 -> 111
          3 -> 30
          4 -> 106
          5 -> 8
          else -> 75
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
