package com.jetbrains.toolbox.ui.freezedetect

/**
 * Counts the heartbeats the UI thread left unanswered.
 *
 * @param stallTicks how many unanswered heartbeats in a row mean the UI thread is stuck
 */
class StallDetector(private val stallTicks: Int) {

  private var pendingTicks = 0

  /**
   * Records one tick.
   *
   * @param heartbeatPending whether the previous heartbeat has not run on the UI thread yet
   * @return `true` only on the tick that makes the count hit [stallTicks], so the stall
   * is reported once
   */
  fun onTick(heartbeatPending: Boolean): Boolean {
    // A heartbeat that ran resets the count to 0.
    pendingTicks = if (heartbeatPending) pendingTicks + 1 else 0
    // With stallTicks 10, pending ticks 1 to 9 return false, tick 10 returns true and tick 11
    // onward return false until a reset.
    return pendingTicks == stallTicks
  }
}
