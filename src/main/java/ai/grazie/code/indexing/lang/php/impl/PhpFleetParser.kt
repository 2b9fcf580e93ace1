/*
 * Supplies the PHP lexer, the whitespace and comment token sets, and the parse entry point that
 * the Fleet PSI parser interface needs.
 */
package ai.grazie.code.indexing.lang.php.impl

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.php.lang.lexer.PhpLexer
import fleet.com.jetbrains.php.lang.lexer.PhpTokenTypes
import fleet.com.jetbrains.php.lang.parser.PhpElementTypes
import fleet.com.jetbrains.php.lang.parser.PhpParserDefinition

class PhpFleetParser : FleetPsiParser {
    override val lexer: Lexer = PhpLexer(true)
    override val whitespaces: TokenSet = TokenSet.create(PhpTokenTypes.WHITE_SPACE)
    override val comments: TokenSet = PhpTokenTypes.COMMENTS

    /**
     * Each call makes a new parser from the PHP parser definition without a project. The cast
     * requires that parser to be a LightPsiParser. The whole builder is then parsed as one
     * CODE_FRAGMENT.
     */
    override fun parse(builder: PsiBuilder) {
        (PhpParserDefinition().createParser(null) as LightPsiParser).parseLight(PhpElementTypes.CODE_FRAGMENT, builder)
    }
}
