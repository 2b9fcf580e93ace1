// Stand-in for the Python lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.python.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object PyTokenTypes {
  val CLASS_KEYWORD: SyntaxElementType = SyntaxElementType("CLASS_KEYWORD")
  val COLON: SyntaxElementType = SyntaxElementType("COLON")
  val DEF_KEYWORD: SyntaxElementType = SyntaxElementType("DEF_KEYWORD")
  val END_OF_LINE_COMMENT: SyntaxElementType = SyntaxElementType("END_OF_LINE_COMMENT")
  val LINE_BREAK: SyntaxElementType = SyntaxElementType("LINE_BREAK")
  val RPAR: SyntaxElementType = SyntaxElementType("RPAR")
  val WHITESPACE: Set<SyntaxElementType> = setOf(SyntaxElementType("WHITESPACE"))
}
