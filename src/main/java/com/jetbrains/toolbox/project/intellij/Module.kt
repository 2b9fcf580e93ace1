/*
 * Registers the IntelliJ project scanner and detector as Koin singletons, resolving every
 * constructor argument with get(), so the detector receives the same scanner instance.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.project.ProjectDetector

import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

/**
 * Koin dependency injection module for IntelliJ project providers.
 * Registers the IntelliJ project scanner and detector.
 */
val projectIntellijModule = module {
    single<IntelliJProjectScanner> {
        IntelliJProjectScanner(
            directoriesPathResolver = get(),
            imageManager = get(),
            fileSystem = get(),
            os = get(),
            availableToolsFacade = get(),
        )
    }
    // The type-based qualifier sets this binding apart from other ProjectDetector definitions, so
    // callers must request it with the same qualifier.
    single<ProjectDetector>(qualifier<IntelliJProjectDetector>()) {
        IntelliJProjectDetector(
            availableToolsFacade = get(),
            toolManager = get(),
            projectScanner = get(),
            fileSystemWatcher = get(),
            projectRefreshTrigger = get(),
            coroutineScope = get(),
        )
    }
}
