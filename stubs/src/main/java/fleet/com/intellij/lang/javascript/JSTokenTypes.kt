// Stand-in for the JavaScript lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.intellij.lang.javascript

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

object JSTokenTypes {
  val CLASS_KEYWORD: IElementType = IElementType("CLASS_KEYWORD")
  val FUNCTION_KEYWORD: IElementType = IElementType("FUNCTION_KEYWORD")
  val IDENTIFIER: IElementType = IElementType("IDENTIFIER")
  val INTERFACE_KEYWORD: IElementType = IElementType("INTERFACE_KEYWORD")
  val LBRACE: IElementType = IElementType("LBRACE")
  val LPAR: IElementType = IElementType("LPAR")
  val RBRACE: IElementType = IElementType("RBRACE")
  val RPAR: IElementType = IElementType("RPAR")
  val SEMICOLON: IElementType = IElementType("SEMICOLON")
  val WHITE_SPACE: IElementType = IElementType("WHITE_SPACE")
  val END_OF_LINE_COMMENT: IElementType = IElementType("END_OF_LINE_COMMENT")
  val C_STYLE_COMMENT: IElementType = IElementType("C_STYLE_COMMENT")
  val DOC_COMMENT: IElementType = IElementType("DOC_COMMENT")

  val COMMENTS: TokenSet = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT, DOC_COMMENT)
}
