// Stand-in for the platform's matching mode of the name matcher: how letter case counts.
package com.intellij.util.text.matching

enum class MatchingMode {
  /** Case never matters. */
  IGNORE_CASE,
  /** The first letter of the pattern must match in case; the rest need not. */
  FIRST_LETTER,
  /** Every letter must match in case. */
  MATCH_CASE,
}
