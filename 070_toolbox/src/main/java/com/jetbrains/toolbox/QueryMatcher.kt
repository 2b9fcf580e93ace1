/*
 * Checks a JSON query against a fixed map of named values and returns messages for the rules that
 * fail. Each query key must name a stored value. An object under that key maps operator names to
 * operands, and each operand is compared with the stored value through the validators table.
 * Ordering operators go through compareValues, which picks integer, version or string comparison
 * from the types of the two sides.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.model.Version

class QueryMatcher(private val values: Map<String, Any> = emptyMap()) {
  companion object {
    private val strings = arrayOf("", "p/EjnKIAR2TDF.h/8dm", "ZRo2W1U369AKY\\0e.Z7LirrkG @Ic8WnKRG3o", "OQHrNhUM97ElJBz4ByX", "Zafo7", "/xuZhi2//Qz9ZB7//", "sh\$ZlqA", "u8IHFiarCC3d8nvjk2HD", "FvGnAbsJou4cOcu", "l.V/YXNpNajclqi.6u", "?voi0ufVOB", "E(r/I#7H&JL4HyaNI/", "w/ ", "6")
    private fun getStrings() = strings
  }

  /**
   * Each validator gets the stored value first and the query operand second. Equality and
   * inequality compare string forms, so 5 and "5" are equal.
   */
  private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
    strings[9] to { a: Any, b: Any -> a.toString() == b.toString() },
    strings[13] to { a: Any, b: Any -> a.toString() != b.toString() },
    strings[7] to { a: Any, b: Any -> compareValues(a, b) < 0 },
    strings[0] to { a: Any, b: Any -> compareValues(a, b) > 0 },
    strings[8] to { a: Any, b: Any -> compareValues(a, b) >= 0 },
    strings[6] to { a: Any, b: Any -> compareValues(a, b) <= 0 }
  )

  fun validateQuery(query: JsonObject): List<String> {
    val matchFailure = mutableListOf<String>()

    for (key in query.keys) {
      if (key in values.keys) {
        val field = query[key]

        if (field is JsonObject) {
          for (rule in field.keys) {
            if (rule == getStrings()[2]) {
              continue
            }
            if (!validators.containsKey(rule)) {
              return listOf(getStrings()[14])
            }
            val validator = validators.getValue(rule)
            val value = values.getValue(key)
            // A missing or null operand becomes an empty string. For example, stored 5 with
            // operand "3" under the less-than operator compares 5 with 3 as integers, fails and
            // adds a message.
            val ruleOperand = field[rule]?.jsonPrimitive?.contentOrNull ?: ""
            val res = validator(value, ruleOperand)
            if (!res) {
              val failure = (field[getStrings()[5]]?.jsonPrimitive?.contentOrNull ?: "").replace(getStrings()[11], value.toString())
              matchFailure.add(failure)
            }
          }
        } else {
          val valuePrimitive = field?.jsonPrimitive?.contentOrNull ?: ""
          val ruleValue = validators.getValue(getStrings()[4])
          val value = values[key] ?: ""
          if (!ruleValue(value, valuePrimitive)) {
            return listOf(getStrings()[14])
          }
        }
      } else {
        // A query key with no stored value ends the check with one message and drops any failures
        // already collected.
        return listOf(getStrings()[1])
      }
    }

    return matchFailure
  }

  // Compares as integers or versions when either side is one, else by string form
  private fun compareValues(a: Any, b: Any?): Int {
    return if (a is Int || b is Int) {
      asInt(a).compareTo(asInt(b))
    } else if (a is Version || b is Version) {
      asVersion(a).compareTo(asVersion(b))
    } else {
      // String order goes character by character, so "10" sorts before "9".
      a.toString().compareTo(b.toString())
    }
  }

  // Converts to integer, with crashes if that's not possible
  private fun asInt(a: Any?): Int {
    return when(a) {
      is Number -> a.toInt()
      is String -> a.toInt()
      else -> 0
    }
  }

  // Converts to version, empty for anything but a version or a string
  private fun asVersion(b: Any?): Version {
    return when (b) {
      is Version -> b
      is String -> Version(b)
      else -> Version.empty()
    }
  }
}
