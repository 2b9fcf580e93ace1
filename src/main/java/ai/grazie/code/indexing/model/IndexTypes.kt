/*
 * Maps each index scope to the item types its index holds. The `when` lists every scope with no
 * `else`, so a scope added to IndexScope will not compile until it is mapped here.
 */
package ai.grazie.code.indexing.model

/** The item types an index of the scope holds. */
fun getIndexTypes(scope: IndexScope): Set<IndexItemType> = when (scope) {
    IndexScope.FILENAMES -> setOf(IndexItemType.FILES)
    IndexScope.CODE_BLOCKS -> setOf(IndexItemType.CHUNKS)
    IndexScope.SYMBOL_NAMES -> setOf(IndexItemType.CLASSES, IndexItemType.METHODS, IndexItemType.PROPERTIES)
    IndexScope.COMMIT_MESSAGES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES -> setOf(IndexItemType.COMMIT_MESSAGE)
    // This is the only commit scope that also holds CHUNKS, so its code blocks are indexed beside
    // the messages.
    IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS -> setOf(IndexItemType.COMMIT_MESSAGE, IndexItemType.CHUNKS)
    IndexScope.RAPTOR_INJECTED, IndexScope.RAPTOR_CLASSIC, IndexScope.RAPTOR_DOUBLE_PASS -> setOf(IndexItemType.CHUNKS)
}
