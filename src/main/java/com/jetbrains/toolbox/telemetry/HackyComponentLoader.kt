package com.jetbrains.toolbox.telemetry

import io.opentelemetry.common.ComponentLoader
import java.util.ServiceLoader

/**
 * Finds the exporter's service components through the class loader that loaded the program
 * (where the OpenTelemetry jars are), not the thread's context class loader, which at start is the
 * launcher's and does not see them.
 */
internal class HackyComponentLoader : ComponentLoader {
    override fun <T> load(spiClass: Class<T>): Iterable<T> =
        ServiceLoader.load(spiClass, HackyComponentLoader::class.java.classLoader)
}

/** Flushes and stops the tracer provider of [initializer], waiting at most ten seconds. */
internal fun shutdownOtel(initializer: OpenTelemetryInitializer) {
    (initializer.otel as? io.opentelemetry.sdk.OpenTelemetrySdk)
        ?.shutdown()
        ?.join(10, java.util.concurrent.TimeUnit.SECONDS)
}
