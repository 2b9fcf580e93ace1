package ai.grazie.code.indexing.model

/** What an index holds: whole files, chunks, declarations of one kind, or commit messages. */
enum class IndexItemType { FILES, CHUNKS, CLASSES, METHODS, PROPERTIES, COMMIT_MESSAGE }
