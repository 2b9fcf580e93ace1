// Stand-in for the Java lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package com.intellij.java.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object JavaSyntaxTokenType {
  val CLASS_KEYWORD: SyntaxElementType = SyntaxElementType("CLASS_KEYWORD")
  val END_OF_LINE_COMMENT: SyntaxElementType = SyntaxElementType("END_OF_LINE_COMMENT")
  val LBRACE: SyntaxElementType = SyntaxElementType("LBRACE")
  val RBRACE: SyntaxElementType = SyntaxElementType("RBRACE")
  val SEMICOLON: SyntaxElementType = SyntaxElementType("SEMICOLON")
}
