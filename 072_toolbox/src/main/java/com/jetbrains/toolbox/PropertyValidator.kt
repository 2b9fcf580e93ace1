/*
 * Checks a map of named properties against a requirements object using six comparison operators
 * looked up by name. validate walks the items of requirements.e() and fails at once on a property
 * the map lacks or on an unknown operator; otherwise it gathers one message per failed comparison.
 * compareValues sets the ordering: as integers when either side is an Int, as Version2 when either
 * side is a Version2, and otherwise as text. Operator names and messages come from a companion
 * table decoded once at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PropertyValidator(private val properties: Map<String, Any> = emptyMap()) {

  /**
   * Each entry maps an operator name to a test on the sign of compareValues, so all six operators
   * share one ordering rule.
   */
  private val validators = mapOf<String, (Any, Any?) -> Boolean>(
          strings[3] to { left: Any, right: Any? ->
            compareValues(left, right) >= 0
          },
          strings[14] to { left: Any, right: Any? ->
            compareValues(left, right) <= 0
          },
          strings[15] to { left: Any, right: Any? ->
            compareValues(left, right) > 0
          },
          strings[19] to { left: Any, right: Any? ->
            compareValues(left, right) < 0
          },
          strings[0] to { left: Any, right: Any? ->
            compareValues(left, right) == 0
          },
          strings[13] to { left: Any, right: Any? ->
            compareValues(left, right) != 0
          })

  // Collects the messages of failed comparisons; an unknown property or operator yields a single error instead
  fun validate(requirements: fR): List<String> {
    // When this is non-null, the operator strings[18] is skipped for every requirement.
    val sharedValues = ChannelInfo2.getSharedValues()
    var errors = mutableListOf<String>()

    requirements.e().forEach { k ->
      if (!properties.keys.contains(k)) {
        // A property missing from the map ends validation with just this single error, discarding
        // any messages already collected.
        return listOf(strings[10])
      }

      if (requirements.a(k).d()) {
        val obj = asObject(requirements.a(k))
        obj.e().forEach e2@{ op ->
          if (op == strings[18] && sharedValues != null) {
            return@e2
          }

          if (!validators.containsKey(op)) {
            return listOf(strings[2])
          }

          val propValidator = validators.getValue(op)

          val propValue = properties.getValue(k)
          if (!propValidator(propValue, getString(obj.a(op)))) {
            // The failure message is read from the requirement under strings[11], with each
            // occurrence of strings[8] replaced by the actual property value.
            errors.add(getString(obj.a(strings[11])).replace(strings[8], propValue.toString()))
          }
        }
      } else {
        val value = getString(requirements.a(k))
        // A failed plain-value check returns a single error instead of adding to the collected
        // list.
        if (!validators.getValue(strings[7])(properties[k] ?: "", value)) {
          return listOf(strings[2])
        }
      }
    }
    return errors
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(20)
      val next = unpack(result, 0, "", 3, 83)
      unpack(result, next, "", 13, 49)
      result as Array<String>
    }

    // Splits a packed literal into length-prefixed segments and decodes each one
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        target[count++] = decode(key, prepare(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) {
          return count
        }
        length = packed[index].toInt()
        index++
      }
    }

    private fun prepare(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x47).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 52
          1 -> 65
          2 -> 6
          3 -> 51
          4 -> 115
          5 -> 27
          else -> 71
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private fun compareValues(left: Any, right: Any?): Int {
    if (left is Int || right is Int) {
      // Integer comparison is tried first so numbers order numerically. For example, property 10
      // against requirement "9" compares 10 with 9 and is greater, whereas as text "10" sorts
      // before "9".
      return toInt(left).compareTo(toInt(right))
    }

    if (left is Version2 || right is Version2) {
      return toVersion(left).compareTo(toVersion(right))
    }

    return left.toString().compareTo(right.toString())
  }

  private fun toInt(value: Any?): Int {
    if (value is Number) {
      // Non-integer numbers are truncated toward zero, so 2.7 compares as 2.
      return value.toInt()
    }

    if (value is String) {
      return (value as String).toInt(10)
    }
    // Null and any other type count as 0.
    return 0
  }

  private fun toVersion(value: Any?): Version2 {
    if (value is Version2) {
      return value
    }

    if (value is String) {
      return Version2(value as String)
    }
    return Version2.empty
  }
}
