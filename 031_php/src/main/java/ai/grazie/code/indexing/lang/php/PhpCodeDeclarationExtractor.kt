/*
 * Adapts the shared declaration-chunking base to PHP by filling each of its token-set hooks with
 * element types taken from the given PHP element provider. Every set is built once when the object
 * is constructed and never changes afterwards, and the only overridden method trims comments from
 * the front of a header.
 */
package ai.grazie.code.indexing.lang.php

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbPhpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class PhpCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    phpTypeElementProvider: EmbPhpElementTypeProvider<BaseElementType>
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.PHP)

    /**
     * The three comment kinds are shared: they count as declaration prefixes below, and they are
     * also the tokens stripped from the front of headers.
     */
    private val commentTokens = setOf(
        phpTypeElementProvider.DOC_COMMENT,
        phpTypeElementProvider.LINE_COMMENT,
        phpTypeElementProvider.C_COMMENT
    )

    override val anchorDeclarationTokens = setOf(
        phpTypeElementProvider.CLASS,
        phpTypeElementProvider.FUNCTION,
        phpTypeElementProvider.METHOD,
        phpTypeElementProvider.NAMESPACE
    )

    /**
     * The brace tokens appear here and also in junkTokens, and RBRACE also ends a declaration.
     */
    override val statementListTokens = setOf(
        phpTypeElementProvider.GROUP_STATEMENT,
        phpTypeElementProvider.NON_LAZY_GROUP_STATEMENT,
        phpTypeElementProvider.LBRACE,
        phpTypeElementProvider.RBRACE
    )

    override val chunkLengthLimit = 1000

    override val anchorKeywordsTokens =
        setOf(
            phpTypeElementProvider.MODIFIER_LIST,
            phpTypeElementProvider.PHP_OPEN_TAG
        ) +
                phpTypeElementProvider.ANCHOR_KEYWORDS +
                phpTypeElementProvider.MODIFIER_PREFIXES

    /**
     * MODIFIER_LIST is both a prefix here and an anchor keyword above.
     */
    override val declarationPrefixTokens =
        setOf(phpTypeElementProvider.ATTRIBUTE_LIST, phpTypeElementProvider.MODIFIER_LIST) +
                commentTokens + phpTypeElementProvider.MODIFIER_PREFIXES

    override val declarationSuffixTokens =
        setOf(phpTypeElementProvider.RBRACE, phpTypeElementProvider.SEMICOLON)

    override val atomicDeclarationTokens =
        setOf(phpTypeElementProvider.RETURN_EXPRESSION, phpTypeElementProvider.ASSIGNMENT_EXPRESSION)

    override val junkTokens =
        setOf(
            phpTypeElementProvider.LBRACE,
            phpTypeElementProvider.RBRACE,
            phpTypeElementProvider.WHITE_SPACE,
            phpTypeElementProvider.SEMICOLON
        )

    /**
     * Only the leading run of comments is removed. For example, [DOC_COMMENT, LINE_COMMENT,
     * MODIFIER_LIST, C_COMMENT] becomes [MODIFIER_LIST, C_COMMENT]. A list made only of comments
     * becomes empty.
     */
    override fun postProcessHeaderTokens(
        node: EmbSyntaxNode,
        tokens: List<EmbSyntaxNode>
    ): List<EmbSyntaxNode> =
        tokens.dropWhile { it.type.isIn(commentTokens) }
}
