/*
 * Maps the embedding layer's abstract JavaScript and TypeScript syntax element kinds to concrete
 * IElementType constants from the platform's JavaScript element and token tables. Each constant is
 * wrapped in an EmbSyntaxElementTypeAdapter through createAdapter.
 * JSIndexableChunksProviderFactory passes this object to JSCodeDeclarationExtractor, which
 * compares parsed nodes against these kinds. Because it is a Kotlin object, all the adapters and
 * sets are built once, when the object is first accessed.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbJSElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.IElementType

internal object JSElementTypeAdapter : EmbJSElementTypeProvider<IElementType> {
    /**
     * This is the only place an adapter is created, so every exposed kind is wrapped in the same
     * way.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> {
        // The cast cannot be checked at runtime because generic type arguments are erased, so the
        // compiler's warning is silenced here.
        @Suppress("UNCHECKED_CAST")
        return EmbSyntaxElementTypeAdapter(type) as EmbSyntaxElementType<IElementType>
    }

    override val JS_CLASS: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.CLASS)

    override val JS_FUNCTION: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.FUNCTION_DECLARATION)

    override val TS_FUNCTION: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.TYPESCRIPT_FUNCTION)

    override val TS_CLASS: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.TYPESCRIPT_CLASS)

    override val TS_INTERFACE: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.TYPESCRIPT_INTERFACE)

    /**
     * These are the three keywords that can start a class, function or interface declaration.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<IElementType>> = setOf(
        createAdapter(JSTokenTypes.CLASS_KEYWORD),
        createAdapter(JSTokenTypes.FUNCTION_KEYWORD),
        createAdapter(JSTokenTypes.INTERFACE_KEYWORD),
    )

    /**
     * Every element type in the platform's block-statement token set is copied into a set once,
     * when the object is initialized.
     */
    override val BLOCK_STATEMENTS: Set<EmbSyntaxElementType<IElementType>> =
        JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.types.map { createAdapter(it) }.toSet()

    override val ARGUMENT_LIST: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.ARGUMENT_LIST)

    override val PAR_EXPRESSION: EmbSyntaxElementType<IElementType> =
        createAdapter(JSElementTypes.PARENTHESIZED_EXPRESSION)

    override val ATTR_LIST: EmbSyntaxElementType<IElementType> = createAdapter(JSElementTypes.ATTRIBUTE_LIST)

    override val LPAR: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.LPAR)

    override val RPAR: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.RPAR)

    /**
     * Covers all comment token types the JavaScript lexer defines, each wrapped the same way as
     * the single kinds.
     */
    override val COMMENTS: Set<EmbSyntaxElementType<IElementType>> =
        JSTokenTypes.COMMENTS.types.map { createAdapter(it) }.toSet()

    override val RBRACE: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.RBRACE)

    override val LBRACE: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.LBRACE)

    override val SEMICOLON: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.SEMICOLON)

    override val WHITE_SPACE: EmbSyntaxElementType<IElementType> = createAdapter(JSTokenTypes.WHITE_SPACE)
}
