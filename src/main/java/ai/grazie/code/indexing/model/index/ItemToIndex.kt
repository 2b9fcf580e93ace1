package ai.grazie.code.indexing.model.index

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition

/** One item sent to the index: the text to embed, where it stands, and its kind. */
data class ItemToIndex(val content: String, val sourcePosition: SourcePosition, val type: IndexItemType)

/** What the index answers for stored items: how long fetching the vectors took, and a sample of the stored chunks. */
data class StoredIndex(val vectorFetchingTime: Long, val chunkSample: List<String>)
