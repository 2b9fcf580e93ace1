/*
 * Splits progress into stages whose shares must total 100; starting percents are 0, 5 and 95.
 */
package ai.grazie.code.indexing.index.progess

enum class IndexingStage(
    val percentCapacity: Int
) {
    CLUSTERING(5),
    INDEXING(90),
    AWAIT_COMPLETION(5);

    val startingPercent: Int by lazy {
        check(entries.sumOf { it.percentCapacity } == 100)
        entries.take(ordinal).sumOf { it.percentCapacity }
    }

}
