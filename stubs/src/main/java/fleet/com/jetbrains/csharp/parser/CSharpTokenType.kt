// Stand-in for the C# lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Each type here holds only its debug name, with no language and no registry index, unlike
 * IntelliJ's IElementType; no lexer of this build produces them.
 */
object CSharpTokenType {
  val ABSTRACT_KEYWORD: IElementType = IElementType("ABSTRACT_KEYWORD")
  val ASYNC_KEYWORD: IElementType = IElementType("ASYNC_KEYWORD")
  val C_STYLE_COMMENT: IElementType = IElementType("C_STYLE_COMMENT")
  val END_OF_LINE_COMMENT: IElementType = IElementType("END_OF_LINE_COMMENT")
  val ENUM_KEYWORD: IElementType = IElementType("ENUM_KEYWORD")
  val EXTERN_KEYWORD: IElementType = IElementType("EXTERN_KEYWORD")
  val IDENTIFIER: IElementType = IElementType("IDENTIFIER")
  val INTERNAL_KEYWORD: IElementType = IElementType("INTERNAL_KEYWORD")
  val LBRACE: IElementType = IElementType("LBRACE")
  val NAMESPACE_KEYWORD: IElementType = IElementType("NAMESPACE_KEYWORD")
  val OVERRIDE_KEYWORD: IElementType = IElementType("OVERRIDE_KEYWORD")
  val PRIVATE_KEYWORD: IElementType = IElementType("PRIVATE_KEYWORD")
  val PROTECTED_KEYWORD: IElementType = IElementType("PROTECTED_KEYWORD")
  val PUBLIC_KEYWORD: IElementType = IElementType("PUBLIC_KEYWORD")
  val RBRACE: IElementType = IElementType("RBRACE")
  val SEMICOLON: IElementType = IElementType("SEMICOLON")
  val STATIC_KEYWORD: IElementType = IElementType("STATIC_KEYWORD")
  val VIRTUAL_KEYWORD: IElementType = IElementType("VIRTUAL_KEYWORD")
  val WHITE_SPACE: IElementType = IElementType("WHITE_SPACE")
  val NEW_LINE: IElementType = IElementType("NEW_LINE")

  val WHITESPACES: TokenSet = TokenSet.create(WHITE_SPACE, NEW_LINE)
}
