// Stand-in for the platform's NameUtil name matcher: fuzzy "camel hump" matching of a typed pattern
// against names, as search fields use it.
package com.intellij.psi.codeStyle

import com.intellij.util.text.matching.MatchingMode

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  /**
   * A matcher for [pattern]. Each pattern letter matches either the next letter of the name or the
   * start of a later word of it ("fb" matches "FooBar", "foo_bar", "foo bar"); a `*` lets the match
   * skip anything, and a leading `*` lets it start anywhere instead of at the name's first word; a
   * space asks for the next letter at a word start. Case counts as [mode] says.
   */
  fun buildMatcher(pattern: String, mode: MatchingMode): MinusculeMatcher = FuzzyNameMatcher(pattern, mode)

  fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): MinusculeMatcher =
    FuzzyNameMatcher(
      pattern,
      when (sensitivity) {
        MatchingCaseSensitivity.NONE -> MatchingMode.IGNORE_CASE
        MatchingCaseSensitivity.FIRST_LETTER -> MatchingMode.FIRST_LETTER
        MatchingCaseSensitivity.ALL -> MatchingMode.MATCH_CASE
      },
    )
}

private class FuzzyNameMatcher(override val pattern: String, private val mode: MatchingMode) : MinusculeMatcher() {

  /** One letter of the pattern: the letter, and whether a `*` or a space stands before it. */
  private class Step(val char: Char, val afterStar: Boolean, val atWordStart: Boolean)

  private val steps: List<Step>

  init {
    val list = ArrayList<Step>()
    var star = false
    var space = false
    for (c in pattern) {
      when (c) {
        '*' -> star = true
        ' ' -> space = true
        else -> {
          list += Step(c, star, space)
          star = false
          space = false
        }
      }
    }
    steps = list
  }

  override fun matches(name: String): Boolean = matchingDegree(name) != Int.MIN_VALUE

  override fun matchingDegree(name: String): Int {
    if (steps.isEmpty()) return if (pattern.isEmpty() || pattern.all { it == '*' || it == ' ' }) 0 else Int.MIN_VALUE
    val starts = wordStarts(name)
    val memo = HashMap<Long, Int>()

    // Best score for matching steps[s..] with steps[s] placed at name index i or later, where the
    // previous step was matched at index prev (-1 at the start).
    fun best(s: Int, prev: Int): Int {
      if (s == steps.size) return 0
      val key = (s.toLong() shl 32) or (prev + 1).toLong()
      memo[key]?.let { return it }
      val step = steps[s]
      var result = Int.MIN_VALUE
      val candidates: IntRange = if (s == 0 && !step.afterStar) firstWordRange(name) else (prev + 1) until name.length
      for (i in candidates) {
        if (!charMatches(step.char, name[i], s == 0)) continue
        val adjacent = i == prev + 1 && s > 0
        val wordStart = starts[i]
        val allowed = when {
          step.atWordStart -> wordStart
          s == 0 -> true
          step.afterStar -> true
          else -> adjacent || wordStart
        }
        if (!allowed) continue
        val rest = best(s + 1, i)
        if (rest == Int.MIN_VALUE) continue
        var score = 10
        if (wordStart) score += 10
        if (adjacent) score += 5
        if (name[i] == step.char) score += 1
        if (s == 0 && i == 0) score += 20
        if (s > 0 && !adjacent) score -= minOf(i - prev - 1, 10)
        result = maxOf(result, score + rest)
      }
      memo[key] = result
      return result
    }

    val score = best(0, -1)
    if (score == Int.MIN_VALUE) return score
    // A pattern that covers the whole name ranks above one that leaves letters over.
    return if (steps.size == name.length) score + 50 else score
  }

  private fun charMatches(p: Char, c: Char, first: Boolean): Boolean = when (mode) {
    MatchingMode.MATCH_CASE -> p == c
    MatchingMode.FIRST_LETTER -> if (first) p == c else p.equals(c, ignoreCase = true)
    MatchingMode.IGNORE_CASE -> p.equals(c, ignoreCase = true)
  }

  /** Without a leading `*` the match starts in the name's first word: its first letter or digit. */
  private fun firstWordRange(name: String): IntRange {
    val first = name.indexOfFirst { it.isLetterOrDigit() }
    return if (first < 0) IntRange.EMPTY else first..first
  }

  /**
   * Word starts: the first letter or digit, a letter or digit after any other character, an upper
   * case letter after a lower case one, the last capital of a run of capitals before a lower case
   * letter ("HTMLParser": P), and a digit after a non-digit.
   */
  private fun wordStarts(name: String): BooleanArray {
    val result = BooleanArray(name.length)
    for (i in name.indices) {
      val c = name[i]
      if (!c.isLetterOrDigit()) continue
      val prev = if (i > 0) name[i - 1] else null
      val next = if (i + 1 < name.length) name[i + 1] else null
      result[i] = when {
        prev == null || !prev.isLetterOrDigit() -> true
        c.isDigit() -> !prev.isDigit()
        c.isUpperCase() && prev.isLowerCase() -> true
        c.isUpperCase() && prev.isUpperCase() && next != null && next.isLowerCase() -> true
        c.isLetter() && prev.isDigit() -> true
        else -> false
      }
    }
    return result
  }
}
