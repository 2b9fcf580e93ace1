// Stand-in for the JavaScript (JSX) and TypeScript parsers: this build has no grammar for them, so
// parsing says so.
package fleet.com.intellij.javascript

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.UnavailableLexer
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.noParser
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Unlike the real parsers, starting the lexer or parsing throws UnsupportedOperationException;
 * TxPsiParser below does the same for TypeScript.
 */
class JsxPsiParser : FleetPsiParser {
  override val lexer: Lexer = UnavailableLexer("JavaScript")
  override val whitespaces: TokenSet = TokenSet.create(JSTokenTypes.WHITE_SPACE)
  override val comments: TokenSet = JSTokenTypes.COMMENTS

  override fun parse(builder: PsiBuilder) = noParser("JavaScript")
}

class TxPsiParser : FleetPsiParser {
  override val lexer: Lexer = UnavailableLexer("TypeScript")
  override val whitespaces: TokenSet = TokenSet.create(JSTokenTypes.WHITE_SPACE)
  override val comments: TokenSet = JSTokenTypes.COMMENTS

  override fun parse(builder: PsiBuilder) = noParser("TypeScript")
}
