/*
 * Maps each `IndexScope` to the indexing client kind that handles it.
 */
@file:JvmName("IndexingClientUtilsKt")

package ai.grazie.code.indexing.core.utils

import ai.grazie.code.indexing.core.IndexingClientType
import ai.grazie.code.indexing.model.IndexScope

/**
 * The `when` is an expression with no `else`, so a newly added scope stops compilation until it is
 * mapped here.
 */
internal fun IndexScope.toClientType(): IndexingClientType = when (this) {
    // Plain file, code and symbol scopes use the default client type.
    IndexScope.FILENAMES,
    IndexScope.CODE_BLOCKS,
    IndexScope.SYMBOL_NAMES -> IndexingClientType.DefaultClientType

    // All three commit scopes, including the diff variants, use the commit client type.
    IndexScope.COMMIT_MESSAGES,
    IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES,
    IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS -> IndexingClientType.CommitClientType
    // All three RAPTOR scopes use the RAPTOR client type.
    IndexScope.RAPTOR_INJECTED, IndexScope.RAPTOR_CLASSIC, IndexScope.RAPTOR_DOUBLE_PASS -> IndexingClientType.RaptorClientType
}
