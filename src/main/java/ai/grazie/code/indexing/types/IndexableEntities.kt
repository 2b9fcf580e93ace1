/*
 * Flattens text to one line for indexing, turning each newline into a space.
 */
package ai.grazie.code.indexing.types

internal fun removeNewLines(original: String) = original.split("\n").joinToString(" ")
