// Stand-in for the language parsers' lexer: splits a text into typed tokens, one at a time.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

interface Lexer {
  /** Starts reading [buffer] from its beginning. */
  fun start(buffer: CharSequence)

  /** The type of the current token; null at the end of the text. */
  val tokenType: IElementType?
  val tokenStart: Int
  val tokenEnd: Int

  fun advance()
}
