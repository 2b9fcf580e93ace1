/*
 * Tunes the shared declaration extractor for Python by supplying the token sets that
 * CodeDeclarationExtractorBase uses to spot declarations, statement blocks, leading comments and
 * tokens it can skip. All sets come from the injected element type provider, so the class works
 * with any BaseElementType that the provider adapts. The only change in behaviour is removing a
 * trailing colon from a declaration header.
 */
package ai.grazie.code.indexing.lang.python

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.ce.model.parsers.EmbPythonElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

class PythonCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    private val pythonElementTypeProvider: EmbPythonElementTypeProvider<BaseElementType>,
    parserFactory: () -> EmbParser,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider, parserFactory) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.python)

    override val chunkLengthLimit: Int = 500

    /**
     * STATEMENT_LIST appears both here and in statementListTokens, so a block body counts as an
     * anchor and as a statement list.
     */
    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            pythonElementTypeProvider.FUNCTION_DECLARATION,
            pythonElementTypeProvider.CLASS_DECLARATION,
            pythonElementTypeProvider.STATEMENT_LIST,
        )

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            pythonElementTypeProvider.STATEMENT_LIST,
        )

    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            pythonElementTypeProvider.END_OF_LINE_COMMENT,
        )

    /**
     * All whitespace types from the provider are added to colon and line break, and because the
     * result is a Set, repeated types collapse into one.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        setOf(
            pythonElementTypeProvider.COLON,
            pythonElementTypeProvider.LINE_BREAK,
        ).union(pythonElementTypeProvider.WHITESPACE)

    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ): List<EmbSyntaxNode> {
        // For a header ending in COLON, such as the tokens of "def f(x):", the colon is dropped;
        // an empty list, or one ending in any other type, comes back unchanged.
        return if (tokens.isNotEmpty() && tokens.last().type == pythonElementTypeProvider.COLON) {
            tokens.dropLast(1)
        } else {
            tokens
        }
    }
}
