/*
 * Builds the OpenTelemetry SDK instance used by the app, and makes it usable right away. Spans
 * pass through a channel-based batch processor into a bootstrap exporter, while a coroutine on the
 * given scope creates the real OTLP/HTTP exporter in the background. The endpoint comes from
 * OTEL_EXPORTER_OTLP_ENDPOINT, or else from settings; with neither, an empty composite exporter is
 * installed. Export headers and extra resource attributes come from environment variables written
 * as comma-separated key=value lists. A second coroutine waits for the scope to be cancelled, then
 * shuts the SDK down.
 */
package com.jetbrains.toolbox.telemetry

import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.network.CertificateManager
import com.jetbrains.toolbox.platform.telemetry.BootstrapSpanExporter
import com.jetbrains.toolbox.platform.telemetry.ChannelBatchSpanProcessor
import com.jetbrains.toolbox.platform.telemetry.asSpanExporter
import com.jetbrains.toolbox.settings.SettingsManager
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.net.URI
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class OpenTelemetryInitializer(
    settingsManagerLazy: Lazy<SettingsManager>,
    certificateManagerLazy: Lazy<CertificateManager>,
    scope: CoroutineScope,
) {
    /**
     * Lazy delegation means neither manager is resolved until the export coroutine first reads it.
     */
    private val settingsManager by settingsManagerLazy
    private val certificateManager by certificateManagerLazy

    /**
     * This "bootstrap" span exporter is passed immediately to the OTEL builder; the real exporter is set later via [BootstrapSpanExporter.initExporter].
     */
    private val spanExporter = BootstrapSpanExporter()

    private val resource = Resource.builder()
        .put("service.name", "JetBrains Toolbox")
        .put("service.version", "3.6.1.85592")
        .build()

    val otel: OpenTelemetry

    init {
        val hackyComponentLoader = HackyComponentLoader()

        scope.launch(CoroutineName("OpenTelemetryInitializer::otlpHttpSpanExporter")) {
            val otelEndpoint = getOtelHttpExportBaseEndpoint()

            if (otelEndpoint == null) {
                // Without an endpoint, the bootstrap exporter still gets an exporter, here an
                // empty composite.
                spanExporter.initExporter(SpanExporter.composite())
                return@launch
            }

            val sslContext = certificateManager.currentContext()
            // The endpoint path has any trailing slash removed before /v1/traces is appended, so
            // "/otel/" yields "/otel/v1/traces" and an empty path yields "/v1/traces".
            val builder = OtlpHttpSpanExporter.builder()
                .setComponentLoader(hackyComponentLoader)
                .setEndpoint(otelEndpoint.withPath(otelEndpoint.path.removeSuffix("/") + "/v1/traces").toString())

            // A custom SSL context and trust manager are set only when the certificate manager
            // returns one; otherwise the builder's defaults apply.
            if (sslContext != null) {
                builder.setSslContext(sslContext.sslContext, sslContext.trustManager)
            }

            getOtelHttpExportHeaders().forEach { (name, value) ->
                builder.addHeader(name, value)
            }

            val exporter = builder.build()
            spanExporter.initExporter(exporter)
        }

        // The environment resource is added after the fixed one, so when the two share a key the
        // environment's value takes effect.
        val tracerProvider = SdkTracerProvider.builder()
            .addResource(resource)

            // Respect OTEL_RESOURCE_ATTRIBUTES from the environment.
            .addResource(getEnvironmentResource())

            // Batch spans through a channel-based processor.
            .addSpanProcessor(ChannelBatchSpanProcessor(scope, spanExporter.asSpanExporter(scope)))

            .build()

        otel = OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .build()

        // Shut down OTEL once the scope is cancelled.
        scope.launch(CoroutineName("OpenTelemetryInitializer::shutdownListener")) {
            // awaitCancellation only ends by throwing, so the finally block runs exactly when the
            // scope is cancelled.
            try {
                awaitCancellation()
            }
            finally {
                // NonCancellable lets shutdownOtel suspend even though this coroutine is already
                // cancelled.
                withContext(NonCancellable) {
                    shutdownOtel(this@OpenTelemetryInitializer)
                }
            }
        }
    }

    private fun getOtelHttpExportBaseEndpoint(): URI? {
        val env = System.getenv("OTEL_EXPORTER_OTLP_ENDPOINT")
        // The environment variable takes precedence over the settings value.
        if (env != null)
            return URI.create(env)

        val settings = settingsManager.settings.value
        return settings.telemetry.otlpHttpEndpoint?.let { URI.create(it) }
    }

    private fun getOtelHttpExportHeaders(): List<Pair<String, String>> {
        val env = System.getenv("OTEL_EXPORTER_OTLP_HEADERS")
        // An unset or blank variable yields no extra headers.
        return if (env.isNullOrBlank()) {
            emptyList()
        } else {
            parseOtelKeyValueList(env, "OTEL_EXPORTER_OTLP_HEADERS")
        }
    }

    private fun getEnvironmentResource(): Resource {
        val env = System.getenv("OTEL_RESOURCE_ATTRIBUTES")
        if (env.isNullOrBlank()) {
            return Resource.empty()
        }

        val resourceBuilder = Resource.builder()
        parseOtelKeyValueList(env, "OTEL_RESOURCE_ATTRIBUTES").forEach { (key, value) ->
            resourceBuilder.put(key, value)
        }

        return resourceBuilder.build()
    }

    /**
     * The value is split at every comma and each element at its first '=', so "a=1,b=x=y,c" gives
     * (a,1) and (b,x=y) and logs an error for c. Keys and values are not trimmed.
     */
    private fun parseOtelKeyValueList(value: String, context: String): List<Pair<String, String>> {
        return value.split(",").mapNotNull { element ->
            val parts = element.split("=", limit = 2)
            if (parts.size != 2) {
                Logger.error("Invalid $context format: $element")
                return@mapNotNull null
            }
            parts[0] to parts[1]
        }
    }
}
