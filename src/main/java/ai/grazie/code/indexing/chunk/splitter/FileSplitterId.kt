package ai.grazie.code.indexing.chunk.splitter

/**
 * CodeStructureSplitter reports CODE_STRUCTURE as its id.
 */
enum class FileSplitterId(private val id: String) {
    /**
     * Code structure splitter, where the code is splitted based on
     * the declarations (functions, classes, etc.) in the code.
     */
    CODE_STRUCTURE("code-structure")
}
