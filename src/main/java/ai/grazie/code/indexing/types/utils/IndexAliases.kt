package ai.grazie.code.indexing.types.utils

import ai.grazie.code.indexing.model.ExperimentalIndices
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices

/** The alias the server keeps an index of the descriptor's scope under (the reverse of the indexing client's alias-to-scope choice). */
fun indexAliasByDescriptor(indexDescriptor: IndexDescriptor): IndexAlias = when (indexDescriptor.scope) {
    IndexScope.CODE_BLOCKS -> ProductionIndices.CodeBlocks
    IndexScope.FILENAMES -> ProductionIndices.Files
    IndexScope.SYMBOL_NAMES -> ProductionIndices.Symbols
    IndexScope.COMMIT_MESSAGES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS -> ExperimentalIndices.Commits
    IndexScope.RAPTOR_INJECTED, IndexScope.RAPTOR_CLASSIC, IndexScope.RAPTOR_DOUBLE_PASS -> ExperimentalIndices.Raptor
}
