package ai.grazie.code.indexing.ce.model.parsers

/** The type of a syntax node, wrapping the parser's own element type. */
interface EmbSyntaxElementType<T>

/** A node of a parsed file's syntax tree. */
interface EmbSyntaxNode {
    val type: EmbSyntaxElementType<*>
    val text: CharSequence
    val startOffset: Long
    val endOffset: Long
    fun parent(): EmbSyntaxNode?
    fun children(): Sequence<EmbSyntaxNode>
}

/** Parses a file's text into a syntax tree. */
interface EmbParser
