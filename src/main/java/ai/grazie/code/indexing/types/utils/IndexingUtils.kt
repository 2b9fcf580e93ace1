/*
 * Builds the text that gets embedded for an indexable entity, choosing its form from the index
 * descriptor. For the "small" model, identifiers are split into lowercase words and chunks pass
 * unchanged. Otherwise each meta entry becomes a labelled line placed above a "---" separator and
 * the content.
 */
package ai.grazie.code.indexing.types.utils

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

fun IndexableEntity.indexableRepresentation(indexDescriptor: IndexDescriptor): String {
    return when {
        // Checked first, so meta is ignored entirely for the small model.
        indexDescriptor.embedModelId == "small" -> indexableRepresentationForMicroModel()
        meta.isEmpty() -> indexableContent
        else -> {
            val formattedMeta = meta
                .map { (key, value) ->
                    when (key) {
                        // The empty string still takes part in the join, which leaves a blank line
                        // in the header.
                        MetaKey.CodeBlockContext -> "" // context is never included
                        MetaKey.FileSummary -> "${key.displayName}:\n$value"
                        MetaKey.Filepath -> {
                            // Example: a normalized path "src/app/Main.kt" yields "Filename:
                            // Main.kt" here.
                            if (indexDescriptor.version < IndexDescriptor.Versions.FULL_PATH.version) {
                                // Older index versions only keep the file name
                                "Filename: ${FileUtils.toNormalizedPath(value).substringAfterLast('/')}"
                            } else {
                                "${key.displayName}: ${FileUtils.toAbbreviatedPath(value)}"
                            }
                        }
                    }
                }
            "${formattedMeta.joinToString("\n")}\n---\n$indexableContent"
        }
    }
}

/**
 * Splits identifiers to tokens that are understandable by micro model,
 * e.g. MyTestCase → my test case. Chunks are used as they are.
 */
private fun IndexableEntity.indexableRepresentationForMicroModel(): String {
    return when (targetIndexItemType) {
        IndexItemType.CHUNKS -> indexableContent

        else -> splitIdentifierIntoTokens(indexableContent)
    }
}

/**
 * Inserts a space at each lower-to-upper case change, before the last capital of an acronym that
 * is followed by lowercase, and after a letter that precedes a non-letter. Every character that is
 * not a letter, digit or space is dropped. Example: "parseHTTPResponse_v2" becomes "parse http
 * response v 2".
 */
fun splitIdentifierIntoTokens(identifier: String, lowercase: Boolean = true): String {
    val split = StringBuilder(identifier.length + 10)
    var wasLastCharUpperCase = false
    var wasLastCharLetter = false

    for (i in identifier.indices) {
        // Skipping when a space was just written keeps the gaps between words single.
        if (split.lastOrNull() != ' ' &&
            (i < identifier.length - 1 && wasLastCharUpperCase && identifier[i].isUpperCase() && identifier[i + 1].isLetter() && !identifier[i + 1].isUpperCase() ||
                    (i > 0 && !wasLastCharUpperCase && identifier[i].isUpperCase()) ||
                    (wasLastCharLetter && !identifier[i].isLetter()))
        ) {
            split.append(" ")
        }
        wasLastCharUpperCase = identifier[i].isUpperCase()
        wasLastCharLetter = identifier[i].isLetter()
        // Spaces from the input survive only when they neither lead the result nor follow another
        // space.
        if (identifier[i].isLetterOrDigit() || (identifier[i] == ' ' && split.lastOrNull() != null && split.lastOrNull() != ' ')) {
            split.append(identifier[i])
        }
    }

    // A boundary before a final non-letter, as in "name_", leaves one trailing space that is
    // removed here.
    if (split.lastOrNull() == ' ') {
        split.deleteCharAt(split.length - 1)
    }
    return if (lowercase) split.toString().lowercase() else split.toString()
}
