package ai.grazie.code.indexing.ce.model.parsers

/** The Python element types the declaration extraction matches, over the parser's own type T. */
interface EmbPythonElementTypeProvider<T> {
    val FUNCTION_DECLARATION: EmbSyntaxElementType<T>
    val CLASS_DECLARATION: EmbSyntaxElementType<T>
    val STATEMENT_LIST: EmbSyntaxElementType<T>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
    val END_OF_LINE_COMMENT: EmbSyntaxElementType<T>
    val COLON: EmbSyntaxElementType<T>
    val LINE_BREAK: EmbSyntaxElementType<T>
    val WHITESPACE: Set<EmbSyntaxElementType<T>>
    val RPAR: EmbSyntaxElementType<T>
}
