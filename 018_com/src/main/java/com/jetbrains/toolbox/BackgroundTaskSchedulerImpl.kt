package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule.Backoff
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule.Disabled
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule.Relaxed
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule.Strict
import com.jetbrains.toolbox.network.DownloadManager
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BackgroundTaskSchedulerImpl(
  private val downloadManager: DownloadManager,
  private val coroutineScope: CoroutineScope,
  private val clock: TimeSource.WithComparableMarks,
  private val appBackgroundState: ApplicationBackgroundState
) : BackgroundTaskScheduler {

  override val backgroundState: StateFlow<Boolean>
    get() = appBackgroundState.isBackground

  /** Sent when the background state in the ApplicationBackgroundState was changed */
  private val backgroundStateChangeChannel = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)

  /** Sent when a new task is registered with the Scheduler */
  private val newTaskNotifyChannel = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)

  /** Internal priority queue of the tasks. Elements must be removed/added atomically under
  [mutex] */
  private val taskQueue = PriorityQueue<Task>()

  /** Ids of tasks that should be removed from the queue as soon as possible */
  private val invalidatedTaskIds = HashSet<Long>()

  /** Used to limit access to queue information otherwise multiple threads can consume the queue
  elements */
  private val mutex = Mutex()

  private class Task(
    val id: Long,
    /** polling tasks run within this scope */
    val taskScope: CoroutineScope,
    val foregroundSchedule: TaskSchedule,
    val backgroundSchedule: TaskSchedule,
    val task: suspend () -> Unit,
    /** when was the task queued */
    val queuedAt: ComparableTimeMark,
    val nextRunLatest: ComparableTimeMark,
    val nextRunEarliest: ComparableTimeMark,
    val nextTimeImmutable: Boolean,
    /** state that overrides the global background state */
    val backgroundStateOverride: StateFlow<Boolean>?,
    val backoffCount: Int = 0
  ) :
    Comparable<Task> {
    fun copy(
      queuedAt: ComparableTimeMark,
      nextRun: ComparableTimeMark,
      nextRunEarliest: ComparableTimeMark,
      backoffCount: Int
    ) = Task(
      id,
      taskScope,
      foregroundSchedule,
      backgroundSchedule,
      task,
      queuedAt,
      nextRun,
      nextRunEarliest,
      false,
      backgroundStateOverride,
      backoffCount,
    )

    // Queue order uses only nextRunLatest, while equality uses only the id. PriorityQueue.remove
    // therefore finds a task's copy even when its run times differ.
    override fun compareTo(other: Task) = nextRunLatest.compareTo(other.nextRunLatest)

    override fun equals(other: Any?) =
      other is Task && other.id == this.id

    override fun hashCode() = id.hashCode()

    override fun toString() =
      "Task(id=$id, foregroundSchedule=$foregroundSchedule, backgroundSchedule=$backgroundSchedule, queuedAt=$queuedAt, nextRunLatest=$nextRunLatest, nextRunEarliest=$nextRunEarliest, nextTimeImmutable=$nextTimeImmutable backoffCount=$backoffCount, task=$task)"
  }

  companion object {
    /**
     * Kept in the companion, so ids are unique across all scheduler instances.
     */
    private val taskCounter = AtomicLong()
  }

  init {
    coroutineScope.launch {
      scheduledTaskWorker()
    }

    // Listens to background state changes and notifies the worker about them.
    coroutineScope.launch {
      // StateFlow replays its current value to each collector.
      backgroundState
        // Ignore first value which is initial value
        .drop(1)
        .collectLatest {
          // The channel holds one element and drops the oldest, so trySend never suspends and a
          // burst of changes collapses into a single wakeup.
          backgroundStateChangeChannel.trySend(Unit)
        }
    }
  }

  private fun schedule(initialDelay: Duration?, task: suspend () -> Unit) {
    coroutineScope.launch {
      runRepeatingTask(
        Strict(BACKGROUND_TASK_PERIOD),
        Relaxed(BACKGROUND_TASK_PERIOD, BACKGROUND_TASK_PERIOD + 10.minutes),
        initialDelay,
        task = { task() }
      )
    }
  }

  /**
   * A null delay becomes zero here, so the first run is immediate and fixed.
   */
  override fun runAndSchedule(initialDelay: Duration?, task: suspend () -> Unit) =
    schedule(initialDelay ?: Duration.ZERO, task)

  /** Main worker function. Processes the task queue and suspends until something needs attending.
   * Tasks whose earliest run time has passed are run together with the due one, so that the app
   * only uses the CPU and network when it needs to. */
  private suspend fun scheduledTaskWorker(): Nothing {
    while (true) {
      val nextTask = mutex.withLock { taskQueue.peek() }

      // elapsedNow() is negative for a mark in the future, so its negation is the time left until
      // nextRunLatest; an overdue task gives a zero or negative timeout, which fires at once.
      val delayedToActionChannel = select<Channel<Unit>?> { // wait for any action that interests the scheduler to occur.
        newTaskNotifyChannel.onReceive { newTaskNotifyChannel }
        backgroundStateChangeChannel.onReceive { backgroundStateChangeChannel }

        // wait until the next task becomes valid or overrun
        // if there are no more tasks, we wait forever (await new tasks)
        nextTask?.let { onTimeout(-it.nextRunLatest.elapsedNow()) { null } }
      }

      when (delayedToActionChannel) {
        newTaskNotifyChannel -> {
          // Nothing to do here, just retry computing
        }

        backgroundStateChangeChannel -> {
          recomputeNextExecutionsForQueue()
        }

        else -> {
          // a task may be ready to be run. Take the tasks from the queue in order and run every one
          // whose latest or earliest run time has passed, so that tasks close to their time are
          // grouped together. Stop at the first task that is not due yet.

          do {
            val nextTask = mutex.withLock { taskQueue.poll() } ?: break

            // A passed nextRunEarliest is enough, so Relaxed tasks run together with whatever task
            // woke the worker.
            if (nextTask.nextRunLatest.hasPassedNow() || nextTask.nextRunEarliest.hasPassedNow()) {
              if (isScheduleEnabled(nextTask)) {
                safeExecuteTask(nextTask)
              } else {
                // disabled in the current state: don't execute, re-queue with a recomputed time.
                mutex.withLock { taskQueue.offer(computeNextTime(nextTask, true, stripImmutableTime = true)) }
              }
            } else {
              // we have to wait until this one becomes eligible since neither of its run times has come yet
              // and the tasks after it are not due either.
              mutex.withLock { taskQueue.offer(nextTask) }
              break
            }
          } while (true)
        }
      }
    }
  }

  /**
   * Checks if a scheduled task is enabled depending on the task's own or the global background state
   */
  private fun isScheduleEnabled(task: Task): Boolean {
    val schedule = if (task.backgroundStateOverride?.value ?: backgroundState.value) {
      task.backgroundSchedule
    } else {
      task.foregroundSchedule
    }
    return schedule !is Disabled
  }

  /**
   * Executes a task in the task scope ensuring that exceptions will not propagate
   */
  private fun safeExecuteTask(task: Task) {
    task.taskScope.launch {
      try {
        task.task()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // failures of a single run must not stop the scheduling of the task
      }
      mutex.withLock {
        // The id is present only if runRepeatingTask was cancelled while this run was outside the
        // queue. In that case the task is dropped instead of being queued again.
        if (!invalidatedTaskIds.remove(task.id)) {
          // Times are measured from the end of the run. backoffCount grows after every run, failed
          // or not.
          taskQueue.offer(computeNextTime(task, false, 1, stripImmutableTime = true))
        }
      }
      // Wakes the worker so it peeks the new head instead of waiting on an older timeout.
      newTaskNotifyChannel.send(Unit)
    }
  }

  override suspend fun runRepeatingTask(
    foregroundSchedule: TaskSchedule,
    backgroundSchedule: TaskSchedule,
    initialDelay: Duration?,
    overrideBackgroundState: StateFlow<Boolean>?,
    task: suspend () -> Unit
  ): Nothing = coroutineScope {
    // if we have an initial delay we don't compute the time until after the task was run
    val queueTime = clock.markNow()

    val thisTaskId = taskCounter.incrementAndGet()
    val licenseTask = Task(
      thisTaskId,
      this,
      foregroundSchedule,
      backgroundSchedule,
      task,
      queueTime,
      queueTime + (initialDelay ?: Duration.ZERO),
      queueTime + (initialDelay ?: Duration.ZERO),
      initialDelay != null,
      overrideBackgroundState
    ).let {
      // With no initial delay, the first run is placed by the schedule. With a delay, the first
      // run is fixed at queueTime + delay and ignores background changes until it runs, because
      // copy() clears nextTimeImmutable.
      if (initialDelay == null) {
        computeNextTime(it, true)
      } else {
        it
      }
    }

    // re-plans this task when its own background state changes
    overrideBackgroundState?.let { override ->
      launch {
        override.drop(1).collect {
          mutex.withLock {
            // The queued element is a copy, so it is found by id. It is removed and offered again
            // because the heap does not reorder elements in place.
            taskQueue.find { queued -> queued.id == thisTaskId }?.let { queued ->
              taskQueue.remove(queued)
              taskQueue.offer(computeNextTime(queued, true))
            }
          }
          newTaskNotifyChannel.send(Unit)
        }
      }
    }

    mutex.withLock { taskQueue.offer(licenseTask) }
    newTaskNotifyChannel.send(Unit)
    try {
      awaitCancellation()
    } catch (e: Throwable) {
      // A cancelled coroutine cannot suspend on the mutex without NonCancellable.
      withContext(NonCancellable) {
        mutex.withLock {
          // a running task is not in the queue; mark it so it is not queued again
          if (!taskQueue.remove(licenseTask)) {
            invalidatedTaskIds.add(licenseTask.id)
          }
        }
      }
      throw e
    }
    // Won't reach here
  }

  /**
   * Computes the next execution time for a task
   * @returns a copy of the task with next run times set to the calculated value
   */
  private fun computeNextTime(
    task: Task,
    reuseQueueTime: Boolean,
    backoffCountIncrement: Int = 0,
    stripImmutableTime: Boolean = false
  )
    : Task {
    if (task.nextTimeImmutable && !stripImmutableTime) {
      return task
    }

    val schedule = if (task.backgroundStateOverride?.value ?: backgroundState.value) task.backgroundSchedule else task.foregroundSchedule

    val queuedTime = if (reuseQueueTime) task.queuedAt else clock.markNow()

    val delta = when (schedule) {
      is Strict -> schedule.delay
      is Relaxed -> schedule.maximumDelay
      is Backoff -> calculateBackoffDelay(task, schedule)
      // An infinite delay places the task behind all finite ones until a state change recomputes
      // it.
      Disabled -> Duration.INFINITE
    }

    val nextTime = queuedTime + delta
    return task.copy(
      queuedTime, nextTime,
      if (schedule is Relaxed) {
        queuedTime + schedule.minimumDelay
      } else {
        nextTime
      },
      if (schedule is Backoff) {
        task.backoffCount + backoffCountIncrement
      } else {
        // backoffCount restarts at 0 whenever the active schedule is not Backoff.
        0
      }
    )
  }

  /**
   * Computes a Backoff delay time
   */
  private fun calculateBackoffDelay(task: Task, schedule: Backoff) =
    schedule.initialDelay + (schedule.maximumDelay - schedule.initialDelay) * min(
      task.backoffCount,
      schedule.count
    ) / schedule.count

  private suspend fun recomputeNextExecutionsForQueue() = mutex.withLock {
    val allTasks = taskQueue.toList()
    // Every element gets new times, so the heap is rebuilt rather than left in the old order.
    taskQueue.clear()
    allTasks.forEach {
      taskQueue.offer(computeNextTime(it, true))
    }
  }
}
