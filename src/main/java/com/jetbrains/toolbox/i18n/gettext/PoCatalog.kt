/*
 * Reads the text of a gettext .po catalog into a lookup of translated forms and a plural rule.
 * parse reads the text line by line and builds one entry at a time in local state: the context,
 * the msgid, the forms, the fuzzy flag and the target for continuation lines. flush stores the
 * entry whenever a blank line, a comment or a new entry ends it. The header's Plural-Forms line
 * goes to PluralForms.parse. Its Parser turns the C expression into a tree of closures over n,
 * which is built once and then evaluated for each count.
 */
package com.jetbrains.toolbox.i18n.gettext

/**
 * The messages of one gettext catalog: for each (context, msgid) the translated forms (one, or one
 * per plural form), and the catalog's plural rule. Untranslated and fuzzy entries are left out.
 */
internal class PoCatalog(
  private val messages: Map<String, List<String>>,
  val pluralForms: PluralForms,
) {
  fun translations(context: String?, msgid: String): List<String>? = messages[key(context, msgid)]

  companion object {
    val EMPTY = PoCatalog(emptyMap(), PluralForms.GERMANIC)

    /**
     * A context is joined to the msgid by a separator character. A null context leaves the bare
     * msgid, so msgctxt "" and no msgctxt give different keys.
     */
    private fun key(context: String?, msgid: String) = if (context == null) msgid else "$context\u0004$msgid"

    fun parse(text: String): PoCatalog {
      val messages = LinkedHashMap<String, List<String>>()
      var header: String? = null
      var context: String? = null
      var msgid: String? = null
      var forms = sortedMapOf<Int, String>()
      var fuzzy = false
      // Where the next bare quoted line is appended: the field set by the last keyword, nothing
      // after msgid_plural, and null before any keyword.
      var current: ((String) -> Unit)? = null

      // Ends the pending entry. An entry with an empty msgid and no context is the header, and
      // only its first form is kept. Any other entry is stored only when it is not fuzzy, has at
      // least one form and every form is non-empty. For example, msgstr[0] "Datei" with msgstr[1]
      // "" is dropped. The state is reset in every case, so a stray blank line or comment before
      // any msgid does nothing.
      fun flush() {
        val id = msgid
        if (id != null) {
          // forms is sorted by index, so the list follows msgstr[0], msgstr[1] and so on, whatever
          // order the lines came in.
          val translated = forms.values.toList()
          if (id.isEmpty() && context == null) {
            header = translated.firstOrNull()
          } else if (!fuzzy && translated.isNotEmpty() && translated.all { it.isNotEmpty() }) {
            messages[key(context, id)] = translated
          }
        }
        context = null
        msgid = null
        forms = sortedMapOf()
        fuzzy = false
        current = null
      }

      for (raw in text.lineSequence()) {
        // Lines are trimmed, so indented keywords and continuation lines are accepted.
        val line = raw.trim()
        when {
          line.isEmpty() -> flush()
          line.startsWith("#,") -> {
            // Flags come before the msgid they mark, so a flag line after a msgid first closes
            // that entry. flush must run before fuzzy is set, because flush clears it.
            if (msgid != null) flush()
            if (line.substring(2).split(',').any { it.trim() == "fuzzy" }) fuzzy = true
          }
          line.startsWith("#") -> if (msgid != null) flush()
          // A quoted line continues the last keyword's string. Before any keyword, current is null
          // and the line is ignored.
          line.startsWith("\"") -> current?.invoke(unquote(line))
          else -> {
            val keyword = line.substringBefore(' ')
            val value = unquote(line.substringAfter(' ').trim())
            when {
              keyword == "msgctxt" -> {
                if (msgid != null) flush()
                context = value
                current = { context = (context ?: "") + it }
              }
              keyword == "msgid" -> {
                if (msgid != null) flush()
                msgid = value
                current = { msgid = (msgid ?: "") + it }
              }
              // The plural source text is not kept: its continuation lines go into an empty
              // target.
              keyword == "msgid_plural" -> current = {}
              keyword == "msgstr" -> {
                forms[0] = value
                current = { forms[0] = forms.getValue(0) + it }
              }
              keyword.startsWith("msgstr[") -> {
                // msgstr[1] gives index 1. A non-number between the brackets throws
                // NumberFormatException.
                val index = keyword.removePrefix("msgstr[").removeSuffix("]").toInt()
                forms[index] = value
                current = { forms[index] = forms.getValue(index) + it }
              }
              else -> throw IllegalArgumentException("Unexpected line in gettext catalog: $raw")
            }
          }
        }
      }
      // The last entry may have no blank line after it, so it is stored here.
      flush()

      // Example: the header line Plural-Forms: nplurals=2; plural=(n != 1); gives (n != 1), which
      // is the text after plural= up to the last semicolon. unquote has already turned the
      // header's \n escapes into newlines, so lineSequence separates its fields.
      val rule = header?.lineSequence()
        ?.firstOrNull { it.startsWith("Plural-Forms:", ignoreCase = true) }
        ?.substringAfter("plural=", "")
        ?.substringBeforeLast(';')
        ?.takeIf { it.isNotBlank() }
      // With no header, no Plural-Forms line or a blank rule, the catalog uses GERMANIC. A
      // malformed rule throws from PluralForms.parse.
      return PoCatalog(messages, rule?.let { PluralForms.parse(it) } ?: PluralForms.GERMANIC)
    }

    private fun unquote(quoted: String): String {
      // Any line handled here that does not start and end with a double quote throws
      // IllegalArgumentException.
      require(quoted.length >= 2 && quoted.startsWith("\"") && quoted.endsWith("\"")) { "Not a quoted string: $quoted" }
      val body = quoted.substring(1, quoted.length - 1)
      val out = StringBuilder(body.length)
      var i = 0
      while (i < body.length) {
        val c = body[i]
        // \n, \t and \r become control characters, and any other escaped character stands for
        // itself, so \" gives a quote and \\ a backslash. A lone backslash at the end is copied
        // unchanged.
        if (c == '\\' && i + 1 < body.length) {
          i++
          out.append(
            when (val e = body[i]) {
              'n' -> '\n'
              't' -> '\t'
              'r' -> '\r'
              else -> e
            }
          )
        } else {
          out.append(c)
        }
        i++
      }
      return out.toString()
    }
  }
}

/**
 * A catalog's plural rule: the C expression of its `Plural-Forms` header, mapping n to the index
 * of the form to use.
 */
internal class PluralForms private constructor(private val rule: (Long) -> Long) {
  /**
   * The rule's Long result is narrowed to Int to give the index of the form.
   */
  fun index(n: Long): Int = rule(n).toInt()

  companion object {
    /** One form for 1, another for everything else (the rule of the source texts). */
    val GERMANIC = PluralForms { n -> if (n != 1L) 1L else 0L }

    fun parse(expression: String): PluralForms = PluralForms(Parser(expression).parse())
  }

  private class Parser(private val s: String) {
    private var pos = 0

    /**
     * Trailing text after a complete expression, as in (n != 1) x, throws instead of being
     * ignored.
     */
    fun parse(): (Long) -> Long {
      val e = ternary()
      skip()
      require(pos == s.length) { "Unexpected '${s.substring(pos)}' in plural rule: $s" }
      return e
    }

    private fun skip() {
      while (pos < s.length && s[pos].isWhitespace()) pos++
    }

    private fun eat(token: String): Boolean {
      skip()
      if (!s.startsWith(token, pos)) return false
      // '<' must not take the '<' of "<=", '!' not the '!' of "!=", '=' never stands alone.
      if ((token == "<" || token == ">" || token == "!") && s.startsWith("=", pos + 1)) return false
      pos += token.length
      return true
    }

    /**
     * This is the lowest precedence. The branches recurse into ternary, so a ? b : c ? d : e
     * groups to the right, and only the chosen branch is evaluated.
     */
    private fun ternary(): (Long) -> Long {
      val cond = or()
      if (!eat("?")) return cond
      val yes = ternary()
      require(eat(":")) { "Missing ':' in plural rule: $s" }
      val no = ternary()
      return { n -> if (cond(n) != 0L) yes(n) else no(n) }
    }

    private fun or(): (Long) -> Long {
      var left = and()
      while (eat("||")) {
        // Each level folds left to right. It copies the current left closure into l before
        // reassigning left, so the new lambda does not call itself. Any non-zero value counts as
        // true, and every result is 1 or 0.
        val l = left
        val r = and()
        left = { n -> if (l(n) != 0L || r(n) != 0L) 1L else 0L }
      }
      return left
    }

    private fun and(): (Long) -> Long {
      var left = equality()
      while (eat("&&")) {
        val l = left
        val r = equality()
        left = { n -> if (l(n) != 0L && r(n) != 0L) 1L else 0L }
      }
      return left
    }

    /**
     * Trace for n != 1 with n = 5: relation returns n and 1, and this level compares them and
     * yields 1, so form 1 is chosen.
     */
    private fun equality(): (Long) -> Long {
      var left = relation()
      while (true) {
        val l = left
        left = when {
          eat("==") -> relation().let { r -> { n: Long -> if (l(n) == r(n)) 1L else 0L } }
          eat("!=") -> relation().let { r -> { n: Long -> if (l(n) != r(n)) 1L else 0L } }
          else -> return left
        }
      }
    }

    private fun relation(): (Long) -> Long {
      var left = sum()
      while (true) {
        val l = left
        left = when {
          eat("<=") -> sum().let { r -> { n: Long -> if (l(n) <= r(n)) 1L else 0L } }
          eat(">=") -> sum().let { r -> { n: Long -> if (l(n) >= r(n)) 1L else 0L } }
          eat("<") -> sum().let { r -> { n: Long -> if (l(n) < r(n)) 1L else 0L } }
          eat(">") -> sum().let { r -> { n: Long -> if (l(n) > r(n)) 1L else 0L } }
          else -> return left
        }
      }
    }

    private fun sum(): (Long) -> Long {
      var left = product()
      while (true) {
        val l = left
        left = when {
          eat("+") -> product().let { r -> { n: Long -> l(n) + r(n) } }
          eat("-") -> product().let { r -> { n: Long -> l(n) - r(n) } }
          else -> return left
        }
      }
    }

    private fun product(): (Long) -> Long {
      var left = unary()
      while (true) {
        val l = left
        left = when {
          eat("*") -> unary().let { r -> { n: Long -> l(n) * r(n) } }
          // A zero divisor throws ArithmeticException when the rule is evaluated for a count, not
          // when it is parsed.
          eat("/") -> unary().let { r -> { n: Long -> l(n) / r(n) } }
          eat("%") -> unary().let { r -> { n: Long -> l(n) % r(n) } }
          else -> return left
        }
      }
    }

    private fun unary(): (Long) -> Long {
      if (eat("!")) {
        val e = unary()
        return { n -> if (e(n) == 0L) 1L else 0L }
      }
      return primary()
    }

    private fun primary(): (Long) -> Long {
      skip()
      require(pos < s.length) { "Unexpected end of plural rule: $s" }
      if (eat("(")) {
        val e = ternary()
        require(eat(")")) { "Missing ')' in plural rule: $s" }
        return e
      }
      // Only the single letter n is the variable. Numbers are unsigned decimal literals.
      if (s[pos] == 'n') {
        pos++
        return { n -> n }
      }
      val start = pos
      while (pos < s.length && s[pos].isDigit()) pos++
      require(pos > start) { "Unexpected '${s[start]}' in plural rule: $s" }
      val value = s.substring(start, pos).toLong()
      return { value }
    }
  }
}
