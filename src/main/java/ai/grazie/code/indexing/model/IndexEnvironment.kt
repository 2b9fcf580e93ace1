package ai.grazie.code.indexing.model

/** The index environment a descriptor points at: the stable one or the benchmark one. */
sealed class IndexEnvironment {
    object Stable : IndexEnvironment()
    object Benchmark : IndexEnvironment()
}

/** How the index stores vectors. */
enum class VectorPrecision { Bit }
