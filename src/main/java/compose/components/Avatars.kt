/*
 * Derives one- or two-letter uppercase initials from a display name: drops surrogate chars, splits
 * into words on spaces, commas and quote marks, keeps the first and last words, and falls back to
 * camel-case capitals for a single word.
 */
package compose.components

import java.util.Locale

object Avatars {

  /**
   * Example:
   * - "Jane" => "J"
   * - "Jane Doe" => "JD"
   * - "baySide" => "BS"
   * - "queryServiceA" => "QS"
   */
  fun initials(text: String): String {
    val firstOrLast =
      text
        // drop surrogate chars (e.g. emoji)
        .filter { !it.isHighSurrogate() && !it.isLowSurrogate() }
        .trim()
        .split(' ', ',', '`', '\'', '"')
        .filter { it.isNotBlank() }
        .let {
          // With more than two words only the ends count, so "Mary Ann Lee" gives "ML".
          if (it.size > 2) {
            listOf(
              it.first(),
              it.last(),
            )
          } else {
            it
          }
        }
        .take(2)

    // An empty word list skips this branch and yields "".
    if (firstOrLast.size == 1) {
      return generateFromCamelCase(firstOrLast.first())
    } else {
      return firstOrLast
        .map { it.first() }
        .joinToString("")
        .uppercase(Locale.getDefault())
    }
  }

  private fun generateFromCamelCase(text: String): String {
    return text
      .filterIndexed { index, char ->
        if (index == 0) return@filterIndexed true
        // For "queryServiceA" this keeps q, S and A, then take(2) gives "QS".
        return@filterIndexed char.isUpperCase()
      }
      .take(2)
      .uppercase(Locale.getDefault())
  }

  fun initials(firstName: String, lastName: String): String {
    // Unlike the text overload, this does not uppercase, and first() throws on an empty name.
    return listOf(firstName, lastName).joinToString("") { "${it.first()}" }
  }
}
