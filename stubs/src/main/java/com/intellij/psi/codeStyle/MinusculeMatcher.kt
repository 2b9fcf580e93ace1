// Stand-in for the platform's name matcher interface: whether a name matches a typed pattern, and how well.
package com.intellij.psi.codeStyle

abstract class MinusculeMatcher {
  abstract val pattern: String

  abstract fun matches(name: String): Boolean

  /** How well [name] matches: higher is better; [Int.MIN_VALUE] when it does not match at all. */
  abstract fun matchingDegree(name: String): Int
}
