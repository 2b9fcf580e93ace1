/*
 * Maps the platform's JavaScript element and token types onto the embedding layer's element type
 * interface by wrapping each one in an EmbSyntaxElementTypeAdapter. Being an object, it builds all
 * wrappers once, on first access. Every consumer, such as the JavaScript declaration extractor via
 * the factory, then shares the same instances.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbJSElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.IElementType

object JSElementTypeAdapter : EmbJSElementTypeProvider<IElementType> {
    /**
     * Each call constructs a new adapter, so wrapping the same platform type twice yields two
     * distinct instances.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> = EmbSyntaxElementTypeAdapter(type)

    override val FUNCTION_DECLARATION = createAdapter(JSElementTypes.FUNCTION_DECLARATION)
    override val CLASS = createAdapter(JSElementTypes.CLASS)

    override val TYPESCRIPT_FUNCTION = createAdapter(JSElementTypes.TYPESCRIPT_FUNCTION)
    override val TYPESCRIPT_CLASS = createAdapter(JSElementTypes.TYPESCRIPT_CLASS)
    override val TYPESCRIPT_INTERFACE = createAdapter(JSElementTypes.TYPESCRIPT_INTERFACE)

    /**
     * The platform token set is flattened: each member type gets its own wrapper, and the wrappers
     * are gathered into a Set. The interface expects a set of wrappers rather than the platform
     * token set itself.
     */
    override val BLOCK_STATEMENTS = JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.types.map {
        createAdapter(it)
    }.toSet()
    /**
     * Comment token types are flattened the same way as the block statement types above.
     */
    override val COMMENTS = JSTokenTypes.COMMENTS.types.map {
        createAdapter(it)
    }.toSet()

    override val RBRACE = createAdapter(JSTokenTypes.RBRACE)
    override val LBRACE = createAdapter(JSTokenTypes.LBRACE)
    override val SEMICOLON = createAdapter(JSTokenTypes.SEMICOLON)

    override val WHITE_SPACE = createAdapter(JSTokenTypes.WHITE_SPACE)
}
