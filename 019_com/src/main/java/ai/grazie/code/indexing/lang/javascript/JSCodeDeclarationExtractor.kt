/*
 * Configures the shared declaration extractor base for JavaScript and TypeScript. It supplies the
 * language set, a chunk length limit, and four sets of syntax element types taken from the
 * injected element type provider. The language provider and parser factory go unchanged to the
 * base class.
 */
package ai.grazie.code.indexing.lang.javascript

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbJSElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

/**
 * Generic over BaseElementType, so any provider implementation can supply the element types. Each
 * invocation of parserFactory is left to the base class.
 */
class JSCodeDeclarationExtractor<Path, BaseElementType : Any>(
    languageProvider: EmbLanguageProvider<Path>,
    jsElementTypeProvider: EmbJSElementTypeProvider<BaseElementType>,
    parserFactory: () -> EmbParser
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider, parserFactory) {
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.javaScript, EmbLanguage.typeScript)

    /**
     * Fixed value handed to the base class. It is the same for both JavaScript and TypeScript.
     */
    override val chunkLengthLimit: Int = 2000

    /**
     * JavaScript and TypeScript functions and classes are listed separately because the provider
     * exposes them as distinct element types. Interfaces appear only in their TypeScript form.
     */
    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        jsElementTypeProvider.FUNCTION_DECLARATION,
        jsElementTypeProvider.CLASS,

        jsElementTypeProvider.TYPESCRIPT_FUNCTION,
        jsElementTypeProvider.TYPESCRIPT_CLASS,
        jsElementTypeProvider.TYPESCRIPT_INTERFACE,
    )

    /**
     * Taken whole from the provider's set, with no filtering here.
     */
    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        jsElementTypeProvider.BLOCK_STATEMENTS

    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
        jsElementTypeProvider.COMMENTS

    /**
     * Only braces, whitespace and semicolons are in this set. Other punctuation, such as commas or
     * parentheses, is not.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        jsElementTypeProvider.RBRACE,
        jsElementTypeProvider.LBRACE,

        jsElementTypeProvider.WHITE_SPACE,
        jsElementTypeProvider.SEMICOLON,
    )
}
