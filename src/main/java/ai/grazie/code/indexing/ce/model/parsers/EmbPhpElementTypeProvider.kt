/*
 * Exposes PHP node and token types as properties, with anchor keywords and modifier prefixes given
 * as sets; an implementation supplies them for one parser's type T.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The PHP element types the declaration extraction matches, over the parser's own type T. */
interface EmbPhpElementTypeProvider<T> {
    val CLASS: EmbSyntaxElementType<T>
    val FUNCTION: EmbSyntaxElementType<T>
    /**
     * Methods and free functions get separate properties, METHOD and FUNCTION.
     */
    val METHOD: EmbSyntaxElementType<T>
    val NAMESPACE: EmbSyntaxElementType<T>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
    val GROUP_STATEMENT: EmbSyntaxElementType<T>
    /**
     * Group statements come as two properties, plain and non-lazy.
     */
    val NON_LAZY_GROUP_STATEMENT: EmbSyntaxElementType<T>
    val PHP_OPEN_TAG: EmbSyntaxElementType<T>
    val ATTRIBUTE_LIST: EmbSyntaxElementType<T>
    val RETURN_EXPRESSION: EmbSyntaxElementType<T>
    val ASSIGNMENT_EXPRESSION: EmbSyntaxElementType<T>
    val C_COMMENT: EmbSyntaxElementType<T>
    val LINE_COMMENT: EmbSyntaxElementType<T>
    val DOC_COMMENT: EmbSyntaxElementType<T>
    val WHITE_SPACE: EmbSyntaxElementType<T>
    val LBRACE: EmbSyntaxElementType<T>
    val RBRACE: EmbSyntaxElementType<T>
    val SEMICOLON: EmbSyntaxElementType<T>
    val MODIFIER_LIST: EmbSyntaxElementType<T>
    val MODIFIER_PREFIXES: Set<EmbSyntaxElementType<T>>
}
