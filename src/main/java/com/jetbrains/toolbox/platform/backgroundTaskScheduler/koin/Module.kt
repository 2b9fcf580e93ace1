/*
 * Registers in Koin a CoroutineScope for background tasks under a private qualifier and a
 * BackgroundTaskScheduler built on it. The scheduler also gets a comparable-mark TimeSource and
 * ApplicationBackgroundState's isBackground, all resolved from the container.
 */
package com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl.BackgroundTaskSchedulerImpl
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.time.TimeSource

private val backgroundTaskSchedulerScope = named("backgroundTaskSchedulerScope")

val platformBackgroundTaskSchedulerModule = module {
  single<CoroutineScope>(backgroundTaskSchedulerScope) {
    val appScope = get<CoroutineScope>()
    // Reuses the application scope's context, including any Job it carries, and only adds a
    // coroutine name for this scheduler.
    CoroutineScope(appScope.coroutineContext + CoroutineName("BackgroundTaskScheduler"))
  }
  single<BackgroundTaskScheduler> {
    val scope = get<CoroutineScope>(backgroundTaskSchedulerScope)
    val marks = get<TimeSource.WithComparableMarks>()
    BackgroundTaskSchedulerImpl(
      scope,
      marks,
      get<ApplicationBackgroundState>().isBackground,
    )
  }
}
