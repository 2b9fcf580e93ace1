package ai.grazie.code.indexing.model

/** What an index is built over: file names, code blocks, symbol names, commit messages (alone or with their diffs), or a Raptor summary tree. */
enum class IndexScope {
    FILENAMES,
    CODE_BLOCKS,
    SYMBOL_NAMES,
    COMMIT_MESSAGES,
    COMMIT_MESSAGES_WITH_DIFF_FILES,
    COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS,
    RAPTOR_INJECTED,
    RAPTOR_CLASSIC,
    RAPTOR_DOUBLE_PASS,
}

/** Whether the index is built over commit messages. */
fun IndexScope.isCommitBasedFamily(): Boolean = when (this) {
    IndexScope.COMMIT_MESSAGES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS -> true
    else -> false
}
