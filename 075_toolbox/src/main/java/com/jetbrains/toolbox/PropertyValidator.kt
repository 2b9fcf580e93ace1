/*
 * Checks a map of property values against rules given as an fR and returns the messages for failed
 * checks. Condition names map to lambdas, and every comparison lambda goes through compareValues,
 * which picks numeric, Version2 or text ordering from the operand types. validate walks each rule
 * key. A nested object holds several named conditions plus a message template, while a plain value
 * gets one check that fails the whole call if it does not pass.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Properties default to an empty map, in which case the first rule key produces the
 * missing-property result at once.
 */
class PropertyValidator(private val properties: Map<String, Any> = emptyMap()) {
  companion object {
    private val strings: Array<String> = decodeStrings()

    // Splits two length-prefixed blobs into chunks and decodes each chunk with its blob's key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(20)
      var count = 0
      var blob = ""
      var key = 58
      var chunkLength = 4
      var position = -1
      var onSecondBlob = false
      while (true) {
        // Position starts at -1, so after this step the first chunk begins at index 0, and each
        // later chunk begins just past the length character read below it.
        position++
        result[count++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
        } else if (onSecondBlob) {
          break
        } else {
          onSecondBlob = true
          blob = ""
          key = 34
          chunkLength = 9
          position = -1
        }
      }
      return result as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only one-character chunks get this extra xor before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The salt repeats every seven characters, and each character is xored with key xor salt.
        val salt = when (i % 7) {
          0 -> 26
          1 -> 56
          2 -> 41
          3 -> 2
          4 -> 59
          5 -> 105
          else -> 108
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Each lambda takes the actual property value first and the rule's expected value second. The
   * regex entry uses the rule value as the pattern and the property's text as input, and the
   * non-empty entry ignores the rule value.
   */
  private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
      strings[16] to { propertyValue: Any, value: Any -> value.toString().toRegex().matches(propertyValue.toString()) },
      strings[11] to { propertyValue: Any, _: Any -> propertyValue.toString().isNotEmpty() },
      strings[8] to { propertyValue: Any, value: Any -> compareValues(propertyValue, value) == 0 },
      strings[13] to { propertyValue: Any, value: Any -> compareValues(propertyValue, value) > 0 },
      strings[1] to { propertyValue: Any, value: Any -> compareValues(propertyValue, value) < 0 },
      strings[0] to { propertyValue: Any, value: Any -> compareValues(propertyValue, value) != 0 })

  /**
   * Returns at once with a one-element list on a missing property, an unknown condition name or a
   * failed plain rule. Otherwise it collects one message per failed condition in iteration order,
   * and the list may be empty.
   */
  fun validate(rules: fR): List<String> {
    val result = mutableListOf<String>()
    for (config in rules.e()) {
      // A rule naming a property that is absent from the map discards any messages already
      // gathered.
      if (!properties.keys.contains(config)) {
        return listOf(strings[14])
      }
      if (rules.a(config).d()) {
        // Each entry of the nested object is a condition, except the message entry
        val conditions = JsonUtils.toObjectOrEmpty(rules.a(config))
        for (condition in conditions.e()) {
          if (condition == strings[9]) {
            continue
          }
          if (!validators.containsKey(condition)) {
            return listOf(strings[6])
          } else {
            val validator = validators.getValue(condition)
            val propertyValue = properties.getValue(config)
            val valid = validator(propertyValue, JsonUtils.toObject(conditions.a(condition)))
            if (!valid) {
              // The template is read from the same condition object, and each placeholder
              // occurrence becomes the actual value's text. Two failing conditions in one object
              // therefore add the same message twice.
              val message = JsonUtils.toObject(conditions.a(strings[7]))
                  .replace(strings[19], propertyValue.toString())
              result.add(message)
            }
          }
        }
      } else {
        val value = JsonUtils.toObject(rules.a(config))
        // A missing property would be passed as an empty string, but the key check above has
        // already required the property to exist.
        val valid = validators.getValue(strings[5])(properties[config] ?: "", value)
        if (!valid) {
          return listOf(strings[6])
        }
      }
    }
    return result
  }

  /**
   * Int on either side wins. For "10" against 9, the values are compared as 10 and 9, which gives
   * a positive result, whereas text order would put "10" before "9". Version2 is checked next, and
   * text comparison is the fallback.
   */
  private fun compareValues(propertyValue: Any, value: Any): Int {
    return if (propertyValue is Int || value is Int) {
      toInt(propertyValue).compareTo(toInt(value))
    } else if (propertyValue is Version2 || value is Version2) {
      toVersion(propertyValue).compareTo(toVersion(value))
    } else {
      propertyValue.toString().compareTo(value.toString())
    }
  }

  /**
   * A non-numeric string makes parseInt throw NumberFormatException, and any other type counts as
   * 0, so a Boolean compared with 5 gives a negative result.
   */
  private fun toInt(value: Any): Int =
      when (value) {
        is Number -> value.toInt()
        is String -> Integer.parseInt(value, 10)
        else -> 0
      }

  /**
   * Strings are parsed by the Version2 constructor, and anything else becomes Version2.empty().
   */
  private fun toVersion(v: Any): Version2 =
      when (v) {
        is Version2 -> v
        is String   -> Version2(v)
        else        -> Version2.empty()
      }
}
