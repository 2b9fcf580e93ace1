/*
 * Maps each refresh status to a Boolean and emits exactly one value per status.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

import kotlinx.coroutines.flow.FlowCollector

public class MapRefreshCollector5(
  private val collector: FlowCollector<Any?>) : Object(),
    FlowCollector<ApplicationsRefreshStatus> {
  public override suspend fun emit(value: ApplicationsRefreshStatus) {
    // true only while a refresh requested by the user is running
    val userRequested: Boolean;
    // Both checks must hold: a Refreshing status with any other reason, or any non-Refreshing
    // status, yields false.
    if (value is ApplicationsRefreshStatus.Refreshing && value.reason == ModelUpdateReason.USER_REQUEST) {
      userRequested = true;
    } else {
      userRequested = false;
    }

    this.collector.emit(userRequested);
  }
}
