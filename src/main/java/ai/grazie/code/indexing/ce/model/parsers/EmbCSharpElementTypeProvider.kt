/*
 * Exposes single C# node and token types as properties, and groups whitespace, modifier prefixes
 * and anchor keywords as sets; an implementation fills each in for one parser's type T.
 */
package ai.grazie.code.indexing.ce.model.parsers

/** The C# element types the declaration extraction matches, over the parser's own type T. */
interface EmbCSharpElementTypeProvider<T> {
    val DELEGATE_DECLARATION: EmbSyntaxElementType<T>
    val CLASS_DECLARATION: EmbSyntaxElementType<T>
    val ENUM_DECLARATION: EmbSyntaxElementType<T>
    val METHOD_DECLARATION: EmbSyntaxElementType<T>
    val NAMESPACE_BLOCK_DECLARATION: EmbSyntaxElementType<T>
    val BLOCK_LIST: EmbSyntaxElementType<T>
    val END_OF_LINE_COMMENT: EmbSyntaxElementType<T>
    val C_STYLE_COMMENT: EmbSyntaxElementType<T>
    val ATTRIBUTE_DECLARATION: EmbSyntaxElementType<T>
    val VARIABLE_DEFINITION_STATEMENT: EmbSyntaxElementType<T>
    val LBRACE: EmbSyntaxElementType<T>
    val RBRACE: EmbSyntaxElementType<T>
    val SEMICOLON: EmbSyntaxElementType<T>
    /**
     * A set holds several element types, so matching against it is a membership test rather than
     * one comparison.
     */
    val WHITESPACES: Set<EmbSyntaxElementType<T>>
    val MODIFIER_PREFIXES: Set<EmbSyntaxElementType<T>>
    val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<T>>
}
