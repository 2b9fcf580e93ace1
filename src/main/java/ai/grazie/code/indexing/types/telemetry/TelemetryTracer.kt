package ai.grazie.code.indexing.types.telemetry

/** Traces the indexing's steps as named spans, with attributes on the current span. */
interface TelemetryTracer {
    suspend fun <T> withSpan(name: String, block: suspend () -> T): T

    suspend fun <T> spannedScope(name: String, block: suspend () -> T): T

    fun setAttributeToCurrentSpan(key: String, value: Any)
}

/** Traces nothing: runs each step as it is. */
object EmptyTelemetryTracer : TelemetryTracer {
    override suspend fun <T> withSpan(name: String, block: suspend () -> T): T = block()

    override suspend fun <T> spannedScope(name: String, block: suspend () -> T): T = block()

    override fun setAttributeToCurrentSpan(key: String, value: Any) {}
}
