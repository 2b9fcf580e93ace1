package ai.grazie.code.indexing.model.index

/** How much of the machine the indexing may use: a user's machine, a memory-bound run, or no limit. */
enum class OptimizationMode { USER, MEMORY_EFFECTIVE, UNLIMITED }
