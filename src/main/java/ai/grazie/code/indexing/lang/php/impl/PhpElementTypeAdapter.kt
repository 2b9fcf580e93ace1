/*
 * Maps the PHP parser's element and token types onto the common syntax element type model through
 * one singleton, so language-neutral code can recognise PHP declarations, comments, braces and
 * modifiers. Each property is computed once when the object is initialised, by wrapping a PHP type
 * with the private adapt getter. The getter delegates to createAdapter, which builds an
 * EmbSyntaxElementTypeAdapter.
 */
package ai.grazie.code.indexing.lang.php.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbPhpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes
import fleet.com.jetbrains.php.lang.lexer.PhpTokenTypes
import fleet.com.jetbrains.php.lang.parser.PhpElementTypes

object PhpElementTypeAdapter: EmbPhpElementTypeProvider<IElementType> {
    override val CLASS = PhpElementTypes.CLASS.adapt
    override val FUNCTION = PhpElementTypes.FUNCTION.adapt
    override val METHOD = PhpElementTypes.CLASS_METHOD.adapt
    override val NAMESPACE = PhpElementTypes.NAMESPACE.adapt

    /**
     * Keyword tokens that can open a declaration. Interface, trait and enum appear only here as
     * keywords, with no element type of their own in this object.
     */
    override val ANCHOR_KEYWORDS = setOf(
        PhpTokenTypes.kwCLASS.adapt,
        PhpTokenTypes.kwFUNCTION.adapt,
        PhpTokenTypes.kwINTERFACE.adapt,
        PhpTokenTypes.kwTRAIT.adapt,
        PhpTokenTypes.kwENUM.adapt,
        PhpTokenTypes.kwNAMESPACE.adapt
    )
    /**
     * Both grouped-statement variants are exposed, so callers can tell the lazy kind from the
     * non-lazy kind.
     */
    override val GROUP_STATEMENT = PhpElementTypes.GROUP_STATEMENT.adapt
    override val NON_LAZY_GROUP_STATEMENT = PhpElementTypes.NON_LAZY_GROUP_STATEMENT.adapt

    override val PHP_OPEN_TAG = PhpTokenTypes.PHP_OPENING_TAG.adapt
    override val ATTRIBUTE_LIST = PhpElementTypes.ATTRIBUTES_LIST.adapt
    override val RETURN_EXPRESSION = PhpElementTypes.RETURN.adapt
    override val ASSIGNMENT_EXPRESSION = PhpElementTypes.ASSIGNMENT_EXPRESSION.adapt

    override val C_COMMENT = PhpTokenTypes.C_STYLE_COMMENT.adapt
    override val LINE_COMMENT = PhpTokenTypes.LINE_COMMENT.adapt
    override val DOC_COMMENT = PhpDocStubElementTypes.DOC_COMMENT.adapt
    override val WHITE_SPACE = PhpTokenTypes.WHITE_SPACE.adapt
    override val LBRACE = PhpTokenTypes.chLBRACE.adapt
    override val RBRACE = PhpTokenTypes.chRBRACE.adapt
    override val SEMICOLON = PhpTokenTypes.opSEMICOLON.adapt

    override val MODIFIER_LIST = PhpElementTypes.MODIFIER_LIST.adapt
    /**
     * Modifier keywords kept as single tokens. MODIFIER_LIST above is a parser element type, not a
     * token.
     */
    override val MODIFIER_PREFIXES = setOf(
        PhpTokenTypes.kwPUBLIC.adapt,
        PhpTokenTypes.kwPROTECTED.adapt,
        PhpTokenTypes.kwPRIVATE.adapt,
        PhpTokenTypes.kwSTATIC.adapt,
        PhpTokenTypes.kwABSTRACT.adapt,
        PhpTokenTypes.kwFINAL.adapt,
    )

    // Wraps a PHP element type into the common syntax element type model
    private val IElementType.adapt: EmbSyntaxElementType<IElementType>
        get() = createAdapter(this)

    /**
     * Extension properties have no backing field, so adapt can be used in the initialisers above
     * before it is declared. Each access of adapt calls this again and makes a new adapter. The
     * vals keep theirs because they are evaluated only once.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> =
        EmbSyntaxElementTypeAdapter(type)
}
