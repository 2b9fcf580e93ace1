// Stand-in for the C# parser: this build has no C# grammar, so parsing says so.
package fleet.com.jetbrains.csharp

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.UnavailableLexer
import fleet.com.intellij.lang.noParser
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType

class CSharpFleetParser : FleetPsiParser {
  override val lexer: Lexer = UnavailableLexer("C#")
  override val whitespaces: TokenSet = CSharpTokenType.WHITESPACES
  override val comments: TokenSet = TokenSet.create(CSharpTokenType.END_OF_LINE_COMMENT, CSharpTokenType.C_STYLE_COMMENT)

  override fun parse(builder: PsiBuilder) = noParser("C#")
}
