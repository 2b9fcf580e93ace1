/*
 * Reads a version from a text file. It scans for a line starting with table entry 1, then splits
 * each following line on the regex in entry 4. It returns the second token of the first such line
 * whose first token equals entry 0. When the file is missing or nothing matches, it returns
 * AppVersion.getDefault(). The whole file is read into memory on each call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

private class FileVersionLookup<T, R>(val file: File) : Function<String, AppVersion>
{
  override fun apply(t: String): AppVersion
  {
    if (file.exists())
    {
      // Set once the section marker line has been read
      var inSection = false
      for (line in file.readLines())
      {
        if (line.startsWith(strings[1]))
        {
          inSection = true
          continue
        }
        if (inSection)
        {
          if (line.startsWith("") && !line.startsWith(strings[2]))
          {
            // The line that clears the flag is still tokenized below, so a match on that line is
            // still returned.
            inSection = false
          }
          val versionTokens = line.split(strings[4].toRegex()).filter { it.isNotEmpty() }
          // This needs at least two non-empty tokens; tokens [k, v] with k equal to entry 0 yield
          // AppVersion(v).
          if (versionTokens.size > 1 && versionTokens[0] == strings[0])
          {
            return AppVersion(versionTokens[1])
          }
        }
      }
    }
    return AppVersion.getDefault()
  }

  companion object
  {
    private val strings: Array<String> = loadStrings()
  }
}

// Builds the string table from its encoded blobs
@Suppress("UNCHECKED_CAST")
private fun loadStrings(): Array<String>
{
  val table = arrayOfNulls<String>(5)
  val next = unpack("", 3, 19, table, 0)
  unpack("", 2, 3, table, next)
  return table as Array<String>
}

// Splits a length-prefixed blob and decodes each piece into the table
private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int
{
  var next = start
  var length = firstLength
  var index = 0
  while (true)
  {
    table[next++] = decode(key, prepare(blob.substring(index, index + length)))
    index += length
    if (index >= blob.length)
    {
      return next
    }
    length = blob[index].code
    index++
  }
}

private fun prepare(text: String): CharArray
{
  val chars = text.toCharArray()
  if (chars.size < 2)
  {
    chars[0] = (chars[0].code xor 0xc).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String
{
  for (index in chars.indices)
  {
    // With key 19, index 0 uses mask 41, giving 41 xor 19 = 58.
    val mask = when (index % 7)
    {
      0 -> 41
      1 -> 117
      2 -> 6
      3 -> 121
      4 -> 95
      5 -> 78
      else -> 12
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
