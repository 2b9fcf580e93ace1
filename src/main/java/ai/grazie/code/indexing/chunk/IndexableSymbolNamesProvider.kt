/*
 * Pins the index scope to SYMBOL_NAMES, so subclasses only implement the applicability check and
 * extraction.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.types.IndexableSymbolName

abstract class IndexableSymbolNamesProvider<PathT> : IndexableEntityProvider<IndexableSymbolName, PathT> {
    override val indexId: IndexScope = IndexScope.SYMBOL_NAMES
}
