package com.jetbrains.toolbox.desktop.threading

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

// The dispatcher of the process's primordial thread: the one thread that native desktop calls
// (menu bar, dock, tray, activation) are queued on, one task after another in order.
private val primordialDispatcher: CoroutineDispatcher by lazy {
  Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "Primordial").apply { isDaemon = true }
  }.asCoroutineDispatcher()
}

val Dispatchers.Primordial: CoroutineDispatcher
  get() = primordialDispatcher

// Called once early at start, so the primordial thread exists before the first native call.
fun initPrimordialDispatcher() {
  primordialDispatcher
}
