/*
 * Supplies the Kotlin element types that language-neutral declaration extraction looks for. Each
 * node or token type from the Kotlin parser's tables is wrapped in an EmbSyntaxElementType
 * adapter. Because this is a singleton object, every adapter is created once during
 * initialisation, and the same instances are returned on each access.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbKotlinElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import com.intellij.platform.syntax.SyntaxElementType

import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

object KotlinElementTypeAdapter : EmbKotlinElementTypeProvider<SyntaxElementType> {
    private fun createAdapter(type: SyntaxElementType): EmbSyntaxElementType<SyntaxElementType> {
        // The adapter is cast to the SyntaxElementType-parameterised interface; generic erasure
        // means the cast cannot be checked at runtime, hence the suppression.
        @Suppress("UNCHECKED_CAST")
        return EmbSyntaxElementTypeAdapter(type) as EmbSyntaxElementType<SyntaxElementType>
    }

    /**
     * Declaration and structure entries from here to MODIFIER_LIST mostly wrap tree node types
     * from KtNodeTypes, while the comment, brace, semicolon and whitespace entries wrap lexer
     * tokens from KtTokens.
     */
    override val CLASS: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.CLASS)
    override val FUN: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.FUN)
    override val SECONDARY_CONSTRUCTOR: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.SECONDARY_CONSTRUCTOR)
    override val OBJECT_DECLARATION: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.OBJECT_DECLARATION)
    override val CLASS_BODY: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.CLASS_BODY)
    override val BLOCK: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.BLOCK)
    override val DOT_QUALIFIED_EXPRESSION: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.DOT_QUALIFIED_EXPRESSION)
    override val PROPERTY: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.PROPERTY)
    override val PROPERTY_DELEGATE: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.PROPERTY_DELEGATE)
    /**
     * Holds the class, object and constructor keyword tokens together with the FUN node type, so
     * this set mixes token and node types.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<SyntaxElementType>> = setOf(
        createAdapter(KtTokens.CLASS_KEYWORD),
        createAdapter(KtTokens.OBJECT_KEYWORD),
        createAdapter(KtTokens.CONSTRUCTOR_KEYWORD),
        createAdapter(KtNodeTypes.FUN)
    )

    override val DOC_COMMENT: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtTokens.DOC_COMMENT)
    override val EOL_COMMENT: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtTokens.EOL_COMMENT)
    override val LBRACE: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtTokens.LBRACE)
    override val RBRACE: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtTokens.RBRACE)
    override val SEMICOLON: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtTokens.SEMICOLON)
    /**
     * Every member of the KtTokens whitespace set is converted to its own adapter and collected
     * into a set.
     */
    override val WHITESPACES: Set<EmbSyntaxElementType<SyntaxElementType>> = KtTokens.WHITESPACES.map { createAdapter(it) }.toSet()
    override val MODIFIER_LIST: EmbSyntaxElementType<SyntaxElementType> = createAdapter(KtNodeTypes.MODIFIER_LIST)
}
