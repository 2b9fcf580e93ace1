/*
 * Lists metadata keys, each carrying a readable display name alongside its constant name.
 */
package ai.grazie.code.indexing.model.index

enum class MetaKey(val displayName: String) {
    Filepath("Filepath"),
    FileSummary("Summary of file"),
    CodeBlockContext("Enclosing scopes context for a code block")
}
