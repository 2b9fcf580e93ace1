// Stand-in for the Kotlin lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.org.jetbrains.kotlin.kmp.lexer

import com.intellij.platform.syntax.SyntaxElementType

object KtTokens {
  val CLASS_KEYWORD: SyntaxElementType = SyntaxElementType("CLASS_KEYWORD")
  val CONSTRUCTOR_KEYWORD: SyntaxElementType = SyntaxElementType("CONSTRUCTOR_KEYWORD")
  val DOC_COMMENT: SyntaxElementType = SyntaxElementType("DOC_COMMENT")
  val EOL_COMMENT: SyntaxElementType = SyntaxElementType("EOL_COMMENT")
  val LBRACE: SyntaxElementType = SyntaxElementType("LBRACE")
  val OBJECT_KEYWORD: SyntaxElementType = SyntaxElementType("OBJECT_KEYWORD")
  val RBRACE: SyntaxElementType = SyntaxElementType("RBRACE")
  val SEMICOLON: SyntaxElementType = SyntaxElementType("SEMICOLON")
  val WHITE_SPACE: SyntaxElementType = SyntaxElementType("WHITE_SPACE")

  val WHITESPACES: Set<SyntaxElementType> = setOf(WHITE_SPACE)
}
