package com.jetbrains.toolbox.agentNetworkApi.data.dto

/**
 * A DTO that refers to texts or images by [DataIdDto]; the data itself is fetched separately.
 */
interface ContainsDataId {
    val allDataIds: Set<DataIdDto>
}

/**
 * Returns a [Set] of all distinct [DataIdDto].
 *
 * It collects transitively the identifiers coming from any other [ContainsDataId] and [DataIdDto]
 * inside all [Iterable] given as parameter.
 *
 * The given parameters have types ranging as [ContainsDataId], [DataIdDto] or any [Iterable] that itself have
 * types ranging as [ContainsDataId], [DataIdDto] or any [Iterable], ... recursively. `null` items are skipped.
 *
 * @param items the list of arguments having one the following type:
 *        [ContainsDataId], [DataIdDto] or any [Iterable] that itself have types ranging as [ContainsDataId],
 *        [DataIdDto] or any [Iterable], ... recursively.
 * @return a [Set] of all distinct [DataIdDto] objects that were found inside the [items] list
 * @throws IllegalStateException if an item of any other type is found
 */
internal fun collectDataIdsFrom(vararg items : Any?): Set<DataIdDto> =
    buildSet {
        for (item in items) {
            collectFrom(item)
        }
    }

/**
 * Any other type fails the whole collection with IllegalStateException.
 */
private fun MutableSet<DataIdDto>.collectFrom(argument: Any?) {
    when (argument) {
        // Null items, including nulls nested inside iterables, are skipped rather than rejected.
        null -> {}
        is ContainsDataId -> addAll(argument.allDataIds)
        is DataIdDto -> add(argument)
        is Iterable<*> -> {
            // Nested iterables are walked recursively at any depth, and duplicates collapse
            // because the receiver is a set.
            for (arg in argument) {
                collectFrom(arg)
            }
        }
        else -> error("Unsupported type: ${argument::class.simpleName}")
    }
}
