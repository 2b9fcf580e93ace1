// Stand-in for the JavaScript parser's shared token sets.
package fleet.com.intellij.lang.javascript

import fleet.com.intellij.psi.tree.TokenSet

object JSExtendedLanguagesTokenSetProvider {
  val BLOCK_STATEMENTS: TokenSet = TokenSet.create(JSElementTypes.BLOCK_STATEMENT)
}
