package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

val EmbSyntaxNode.textAsStr: String
  get() = text.toString()

/**
 * A null receiver always gives false, even when targetSet contains null.
 */
fun <T> T?.isIn(targetSet: Set<T>): Boolean = this != null && this in targetSet
