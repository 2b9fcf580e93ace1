/*
 * Exposes Java node and token types as single properties, with only ANCHOR_KEYWORDS given as a
 * set; an implementation supplies them for one parser's type T.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The Java element types the declaration extraction matches, over the parser's own type T. */
interface EmbJavaElementTypeProvider<T> {
    val METHOD: EmbSyntaxElementType<T>
    val CLASS: EmbSyntaxElementType<T>
    /**
     * Annotation methods get a property of their own, apart from METHOD.
     */
    val ANNOTATION_METHOD: EmbSyntaxElementType<T>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
    val BLOCK_STATEMENT: EmbSyntaxElementType<T>
    val CODE_BLOCK: EmbSyntaxElementType<T>
    val PACKAGE_STATEMENT: EmbSyntaxElementType<T>
    val LBRACE: EmbSyntaxElementType<T>
    val DOC_COMMENT: EmbSyntaxElementType<T>
    val END_OF_LINE_COMMENT: EmbSyntaxElementType<T>
    val RBRACE: EmbSyntaxElementType<T>
    val SEMICOLON: EmbSyntaxElementType<T>
    val MODIFIER_LIST: EmbSyntaxElementType<T>
}
