/*
 * Checks a JSON object of requirements against a fixed map of named values and returns a list of
 * error messages. When a query key maps to an object, that object pairs validator names with
 * expected values, and each failed check adds a message. Any other element is checked by one fixed
 * validator. An unknown key or validator name stops the check early and returns one fixed message
 * in place of the collected list. Comparisons go through compareValues, which chooses numeric,
 * Version or text ordering by type.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement
import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.model.Version

class RequirementMatcher(private val values: Map<String, Any> = mapOf()) {

  /**
   * Each predicate takes the stored value first and the requirement text second; two names map to
   * the same equality test.
   */
  private val validators: Map<String, Function2<Any, Any, Boolean>> = mapOf(
    strings[0] to { a: Any, b: Any -> a.toString().contains(b.toString()) },
    strings[3] to { a: Any, b: Any -> a.toString().matches(b.toString().toRegex()) },
    strings[5] to { a: Any, b: Any -> compareValues(a, b) == 0 },
    strings[14] to { a: Any, b: Any -> compareValues(a, b) == 0 },
    strings[6] to { a: Any, b: Any -> compareValues(a, b) < 0 },
    strings[4] to { a: Any, b: Any -> compareValues(a, b) > 0 }
  )

  fun collectErrors(query: JsonObject): List<String> {
    var errorList = mutableListOf<String>()
    query.keys.forEach {
      // An unknown key returns at once and drops any errors already collected for earlier keys.
      if (!values.keys.contains(it)) return listOf(strings[12])
      val requirementsJson: JsonElement? = query[it]
      when (requirementsJson) {
        is JsonObject -> requirementsJson.keys.forEach { validatorName ->
          if (validatorName == strings[1]) return@forEach
          if (!validators.containsKey(validatorName))
            return listOf(strings[11])
          val validate = validators.getValue(validatorName)
          val properValue = values.getValue(it)
          // A missing or null requirement becomes an empty string, so requirement values here are
          // always strings and compareValues picks its mode from the stored value's type.
          val requirementValue = requirementsJson[validatorName]?.jsonPrimitive?.contentOrNull ?: ""
          if (!validate(properValue, requirementValue)) {
            val errorMessage = requirementsJson[strings[8]]?.jsonPrimitive?.contentOrNull
              ?: ""
            // The message text is read from the requirement object itself, with the strings[2]
            // placeholder replaced by the stored value.
            errorList.add(errorMessage.replace(strings[2], properValue.toString()))
          }
        }
        else -> {
          // A non-object requirement carries no custom message, so a failed check returns the
          // single fixed message.
          val validationKey = requirementsJson?.jsonPrimitive?.contentOrNull ?: ""
          val validate = validators.getValue(strings[7])
          if (!validate(values[it] ?: "", validationKey)) {
            return listOf(strings[11])
          }
        }
      }
    }
    return errorList
  }

  private fun compareValues(a: Any, b: Any): Int {
    return when {
      // Only Int triggers numeric order. A stored 10 against requirement "9" gives 10 > 9, but a
      // stored Long 10 falls through to text order, where "10" sorts before "9". A non-numeric
      // string here makes String.toInt throw NumberFormatException.
      a is Int || b is Int -> toInt(a).compareTo(toInt(b))
      a is Version || b is Version -> toVersion(a).compareTo(toVersion(b))
      else -> a.toString().compareTo(b.toString())
    }
  }

  /**
   * Types other than String and Number convert to 0.
   */
  private fun toInt(a: Any): Int {
    return when (a) {
      is String -> a.toInt()
      is Number -> a.toInt()
      else -> 0
    }
  }

  /**
   * Anything that is neither Version nor String becomes Version.empty.
   */
  private fun toVersion(a: Any): Version {
    return when (a) {
      is Version -> a
      is String -> Version(a)
      else -> Version.empty
    }
  }

  private companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val result = ArrayList<String>()
      // Pieces from the second segment are appended after those of the first, so table indices run
      // on across both calls.
      decodeSegment("", 3, 29, result)
      decodeSegment("", 5, 22, result)
      return result.toTypedArray()
    }

    // Each piece is preceded by a char holding its length; the first length is given
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        into.add(unmask(key, prepare(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
      }
    }

    private fun prepare(piece: String): CharArray {
      val chars = piece.toCharArray()
      if (chars.size < 2) {
        // A one-character piece gets an extra xor with a fixed constant before the positional
        // mask.
        chars[0] = (chars[0].code xor 0x6e).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 89
          1 -> 121
          2 -> 23
          3 -> 73
          4 -> 116
          5 -> 125
          else -> 110
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
