/*
 * Exposes Kotlin node and token types as properties, with anchor keywords and whitespace given as
 * sets; an implementation supplies them for one parser's type T.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The Kotlin element types the declaration extraction matches, over the parser's own type T. */
interface EmbKotlinElementTypeProvider<T> {
    val CLASS: EmbSyntaxElementType<T>
    val FUN: EmbSyntaxElementType<T>
    /**
     * Secondary constructors get a property of their own, apart from FUN.
     */
    val SECONDARY_CONSTRUCTOR: EmbSyntaxElementType<T>
    /**
     * Object declarations get a property of their own, apart from CLASS.
     */
    val OBJECT_DECLARATION: EmbSyntaxElementType<T>
    val CLASS_BODY: EmbSyntaxElementType<T>
    val BLOCK: EmbSyntaxElementType<T>
    val DOT_QUALIFIED_EXPRESSION: EmbSyntaxElementType<T>
    val PROPERTY: EmbSyntaxElementType<T>
    val PROPERTY_DELEGATE: EmbSyntaxElementType<T>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
    val DOC_COMMENT: EmbSyntaxElementType<T>
    val EOL_COMMENT: EmbSyntaxElementType<T>
    val LBRACE: EmbSyntaxElementType<T>
    val RBRACE: EmbSyntaxElementType<T>
    val SEMICOLON: EmbSyntaxElementType<T>
    val WHITESPACES: Set<EmbSyntaxElementType<T>>
    val MODIFIER_LIST: EmbSyntaxElementType<T>
}
