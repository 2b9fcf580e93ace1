/*
 * Checks a node's entries against a map of known property values, and each entry name must appear
 * in the map. An entry whose value passes d() holds operator keys. Each key maps to a comparison
 * lambda that tests the expected property value against the operand and adds a message on failure.
 * Any other value is checked with the operator keyed by table entry 3. Each comparison picks
 * integer, dotted-version or string order from the operand types.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PropertyValidator(private val properties: Map<String, Any> = emptyMap())
{

  /**
   * Each lambda gets the expected property first and the node's operand second, so the entry-6
   * check passes when expected >= operand: expected 5 and operand "3" compare as 5 vs 3 and pass.
   */
  private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
           strings[7] to { p1: Any, p2: Any -> p1.toString() == p2.toString() },
           strings[10] to { _: Any, _: Any -> true },
           strings[6] to { p1: Any, p2: Any -> compareValues(p1, p2) >= 0 },
           strings[8] to { p1: Any, p2: Any -> compareValues(p1, p2) <= 0 },
           strings[12] to { p1: Any, p2: Any -> compareValues(p1, p2) > 0 },
           strings[16] to { p1: Any, p2: Any -> compareValues(p1, p2) < 0 })

  companion object
  {
    private val strings: Array<String> = loadStrings()
  }

  fun findErrors(node: fR): List<String>
  {
    val errors = mutableListOf<String>()
    node.e().forEach {
      if (it !in properties.keys)
      {
        // An unknown property stops the check at once and returns only this message, dropping any
        // errors already collected.
        return listOf(strings[5])
      }

      val value = node.a(it)

      if (value.d())
      {
        val prop = node.a(it).objectOrEmpty()

        prop.e().forEach r@{ key ->

          if (key == strings[2])
          {
            return@r
          }

          if (key !in validators)
          {
            // An unrecognised operator key also ends the check with a single message.
            return listOf(strings[14])
          }

          val validator = validators.getValue(key)
          val expected = properties.getValue(it)

          val isValid = validator(expected, prop.a(key).asString())

          if (!isValid)
          {
            // The failure message comes from the entry keyed by table entry 4, with each
            // occurrence of entry 18 replaced by the expected value.
            errors += prop.a(strings[4]).asString().replace(strings[18], expected.toString())
          }
        }
      }
      else
      {
        val unmappedProperty = node.a(it).asString()
        val validator = validators.getValue(strings[3])
        val isValid = validator(properties[it] ?: "", unmappedProperty)

        if (!isValid)
        {
          return listOf(strings[14])
        }
      }
    }

    return errors
  }

  /**
   * Compares the two values on the appropriate type.
   */
  private fun compareValues(first: Any, second: Any): Int
  {
    // With no Int or DottedVersion on either side, order is lexicographic, so "10" sorts before
    // "9".
    return when
    {
      // Int takes precedence over version: if either side is an Int, both are read as integers, so
      // a non-numeric string operand throws from toInt(10).
      first is Int || second is Int
        -> first.toInt().compareTo(second.toInt())
      first is DottedVersion || second is DottedVersion
        -> first.toVersion().compareTo(second.toVersion())
      else
        -> first.toString().compareTo(second.toString())
    }
  }

  /**
   * As incoming param can be String or number tries to convert it to Int
   */
  private fun Any.toInt(): Int
  {
    // Other types, such as Boolean, count as 0, and a Double is truncated by Number.toInt.
    return when (this)
    {
      is Number
        -> this.toInt()
      is String
        -> toInt(10)
      else
        -> 0
    }
  }

  /**
   * As incoming param can be String or Version maps it properly
   */
  private fun Any.toVersion(): DottedVersion
  {
    // Types other than DottedVersion and String fall back to the default version.
    return when (this)
    {
      is DottedVersion
        -> this
      is String
        -> DottedVersion(this)
      else
        -> DottedVersion.getDefault()
    }
  }
}

// Builds the string table from its encoded blobs
@Suppress("UNCHECKED_CAST")
private fun loadStrings(): Array<String>
{
  val table = arrayOfNulls<String>(20)
  val next = unpack("", 9, 22, table, 0)
  unpack("", 6, 69, table, next)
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
    chars[0] = (chars[0].code xor 0x36).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String
{
  for (index in chars.indices)
  {
    val mask = when (index % 7)
    {
      0 -> 53
      1 -> 31
      2 -> 75
      3 -> 89
      4 -> 75
      5 -> 72
      else -> 54
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
