package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.ui.daemon.daemonFailureNotificationWorker
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.authNotificationsWorker
import com.jetbrains.toolbox.ui.views.enterpriseLoginWorker
import com.jetbrains.toolbox.ui.views.eulaNotificationsWorker
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import org.koin.core.module.dsl.new
import org.koin.dsl.module

// Koin definitions for the UI module: each one builds a service, worker or
// window manager from the Koin scope it is given.
val uiModule = module {
    single<ComposeWindowsService> {
        // The composition locals expose the Koin MainWindowManager to window content; the
        // navigator local starts as EmptyNavigator unless nested content provides another.
        ComposeWindowsService(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            listOf(
                LocalMainWindowManager provides get(),
                LocalNavigator provides EmptyNavigator,
            ),
        ) {
            // Content gets both this definition's Koin scope and the lambda's own receiver.
            composeWindowContent(this@single, this)
        }
    }
    single {
        authNotificationsWorker(get(), get(), get(), get(), get())
    }
    // The worker scope itself is the coroutine scope the login worker runs in.
    worker {
        enterpriseLoginWorker(this, get(), get(), get(), get(), get(), get())
    }
    single {
        eulaNotificationsWorker(get(), get(), get(), get())
    }
    worker {
        // This worker also receives the worker scope as its coroutine scope.
        daemonFailureNotificationWorker(this, get(), get(), get(), get(), get())
    }
    single<MainWindowManager> {
        // new resolves every MainWindowManagerImpl constructor argument with get(), so each
        // parameter needs a matching definition.
        new(::MainWindowManagerImpl)
    }
}
