package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.deviceId
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.dsl.module

val eaModule = module {

    single<ExceptionCollector> {
        ExceptionCollectorImpl()
    }

    single<CoroutineExceptionHandler> {
        CoroutineExceptionReporter()
    }

    // The reporter that submits what the log's error queue collects is the container's
    // HeadlessExceptionReporter (ToolboxContainerCreator), which takes this submitter.
    single<ExceptionSubmitter> {
        ExceptionSubmitterImpl(deviceId(), get(), get(), get())
    }
}
