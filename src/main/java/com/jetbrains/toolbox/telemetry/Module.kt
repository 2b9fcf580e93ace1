/*
 * Wires telemetry into Koin dependency injection. A shared module turns a "toolbox" tracer into a
 * coroutine context element named "observability". Each outer module adds that shared part and
 * supplies the OpenTelemetry it needs: either the instance from OpenTelemetryInitializer or a
 * no-op one.
 */
package com.jetbrains.toolbox.telemetry

import com.jetbrains.toolbox.network.CertificateManager
import com.jetbrains.toolbox.platform.telemetry.asContextElement
import com.jetbrains.toolbox.settings.SettingsManager
import io.opentelemetry.api.OpenTelemetry
import kotlin.LazyThreadSafetyMode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val telemetryCommonModule = module {
    single<CoroutineContext>(named("observability")) {
        // Whichever OpenTelemetry binding the including module registers backs this tracer.
        val otel = get<OpenTelemetry>()
        val tracer = otel.tracerProvider.tracerBuilder("toolbox").build()
        tracer.asContextElement()
    }
}

val telemetryModule: Module = module {
    includes(telemetryCommonModule)
    single<OpenTelemetryInitializer> {
        OpenTelemetryInitializer(
            settingsManagerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<SettingsManager>() },
            certificateManagerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<CertificateManager>() },
            scope = get<CoroutineScope>(named("raw"))
        )
    }
    //use the instance for otel in the koin context
    single<OpenTelemetry> {
        get<OpenTelemetryInitializer>().otel
    }
}

private val stubTelemetryModule: Module = module {
    includes(telemetryCommonModule)
    // Here the tracer context records nothing, because OpenTelemetry is the no-op implementation.
    single<OpenTelemetry> {
        OpenTelemetry.noop()
    }
}
