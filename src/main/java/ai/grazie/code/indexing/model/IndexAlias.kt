package ai.grazie.code.indexing.model

/** The name under which the server keeps an index of a repository. */
sealed interface IndexAlias {
    val id: String
}

/** The production indices: code blocks, file names and symbol names. */
enum class ProductionIndices : IndexAlias {
    CodeBlocks, Files, Symbols;

    override val id: String get() = name
}

/** The experimental indices: commits and the Raptor summary tree. */
enum class ExperimentalIndices : IndexAlias {
    Commits, Raptor;

    override val id: String get() = name
}
