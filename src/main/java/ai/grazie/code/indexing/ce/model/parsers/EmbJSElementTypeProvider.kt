/*
 * Exposes JavaScript and TypeScript node and token types as properties, with classes and functions
 * split by language, while comments, block statements and anchor keywords come as sets.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The JavaScript and TypeScript element types the declaration extraction matches, over the parser's own type T. */
interface EmbJSElementTypeProvider<T> {
    val JS_CLASS: EmbSyntaxElementType<T>
    val JS_FUNCTION: EmbSyntaxElementType<T>
    /**
     * TypeScript functions get a property of their own, apart from JS_FUNCTION, so matching
     * functions in both languages needs both.
     */
    val TS_FUNCTION: EmbSyntaxElementType<T>
    val TS_CLASS: EmbSyntaxElementType<T>
    val TS_INTERFACE: EmbSyntaxElementType<T>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
    val BLOCK_STATEMENTS: Set<EmbSyntaxElementType<T>>
    val ARGUMENT_LIST: EmbSyntaxElementType<T>
    val PAR_EXPRESSION: EmbSyntaxElementType<T>
    val ATTR_LIST: EmbSyntaxElementType<T>
    val LPAR: EmbSyntaxElementType<T>
    val RPAR: EmbSyntaxElementType<T>
    val COMMENTS: Set<EmbSyntaxElementType<T>>
    val RBRACE: EmbSyntaxElementType<T>
    val LBRACE: EmbSyntaxElementType<T>
    val SEMICOLON: EmbSyntaxElementType<T>
    val WHITE_SPACE: EmbSyntaxElementType<T>
}
