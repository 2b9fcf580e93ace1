package ai.grazie.code.insight.psi.fleet

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Reads a file's text into its syntax tree. */
fun interface SyntaxNodeParser {
    fun parse(text: CharSequence): SyntaxNode
}

/** This language parser run over a builder of its lexer's tokens; the tree is the file node over those tokens. */
fun FleetPsiParser.asParser(): SyntaxNodeParser = SyntaxNodeParser { text ->
    val builder = TokenTreeBuilder(text, lexer)
    parse(builder)
    builder.tree()
}

private class TokenTreeBuilder(private val text: CharSequence, private val lexer: Lexer) : PsiBuilder {
    fun tree(): SyntaxNode {
        lexer.start(text)
        val tokens = generateSequence { lexer.tokenType?.let { SyntaxNode(it, lexer.tokenStart, lexer.tokenEnd).also { lexer.advance() } } }
        return SyntaxNode(FILE, 0, text.length, tokens.toList())
    }

    companion object {
        val FILE = IElementType("FILE")
    }
}
