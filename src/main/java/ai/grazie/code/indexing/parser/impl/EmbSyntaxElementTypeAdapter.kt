package ai.grazie.code.indexing.parser.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType

/** Wraps a parser's element type; two adapters of the same type are equal. */
data class EmbSyntaxElementTypeAdapter<T>(val type: T) : EmbSyntaxElementType<T>
