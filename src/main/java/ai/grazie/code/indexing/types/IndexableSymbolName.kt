package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.index.IndexableEntity

/** A symbol-name entity (a class, method or property name). */
typealias IndexableSymbolName = IndexableEntity
