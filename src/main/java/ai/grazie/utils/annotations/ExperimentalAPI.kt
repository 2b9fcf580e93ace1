package ai.grazie.utils.annotations

/** Marks an API that may still change. */
annotation class ExperimentalAPI
