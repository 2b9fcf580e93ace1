// Stand-in for the language parsers' parser entry: a lexer, the whitespace and comment token sets,
// and the parse of a whole file into a builder.
package fleet.com.intellij.psi

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.TokenSet

interface FleetPsiParser {
  val lexer: Lexer
  val whitespaces: TokenSet
  val comments: TokenSet

  fun parse(builder: PsiBuilder)
}
