/*
 * Runs periodic enterprise settings work while an enterprise account is signed in and control
 * intervals are known. The account and interval flows are combined, and each new pair cancels the
 * previous jobs through collectLatest. New jobs start only when both values are non-null: a timed
 * settings refresh, a timed forced-settings check, and a refresh whenever a user-requested update
 * check starts.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsControlIntervalsProvider
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Everything starts from the init block, so building the controller starts the monitoring in the
 * given scope.
 */
class EnterpriseSettingsController(
    private val accountManager: AccountManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val enterpriseSettingsControlIntervalsProvider: EnterpriseSettingsControlIntervalsProvider,
    private val enterpriseForcedSettingsCheckers: List<EnterpriseForcedSettingsChecker>,
    private val enterpriseSettingsRefresher: EnterpriseSettingsRefresher,
    coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            // With this equivalence, switching from one signed-in account straight to another is
            // not a change, so the jobs keep running, while a new intervals value still restarts
            // them.
            combine(
                accountManager.enterprise.activeAccount.distinctUntilChanged { old, account ->
                    // Only a switch between signed in and signed out counts as a change
                    old != null && account != null || old == null && account == null
                },
                enterpriseSettingsControlIntervalsProvider.intervals
            ) { account, intervals -> account to intervals }
                .collectLatest { (account, intervals) ->
                    if (account != null && intervals != null) {
                        // If either value is null, nothing is launched here, so the jobs cancelled
                        // by collectLatest stay stopped until both are present again.
                        Logger.info("TBE settings control has been started")

                        // Launched with the collector's context so they are cancelled on the next emission
                        launch(currentCoroutineContext()) {
                            while (isActive) {
                                // The delay comes first, so the first refresh happens one full
                                // interval after start, not immediately.
                                delay(intervals.settingsRefreshInterval)
                                enterpriseSettingsRefresher.refreshSettings()
                            }
                        }

                        launch(currentCoroutineContext()) {
                            while (isActive) {
                                delay(intervals.forcedSettingsCheckInterval)
                                // Checkers run one after another in list order on each tick.
                                enterpriseForcedSettingsCheckers.forEach { it.ensureForcedSettingsAreApplied() }
                            }
                        }

                        launch(currentCoroutineContext()) {
                            // The seed pairs two not-running statuses, so the first running status
                            // already counts as a start; each step moves the last status into the
                            // previous slot.
                            applicationsRefresher.checkingForUpdates.scan(CheckingForUpdatesStatus(false) to CheckingForUpdatesStatus(false)) { acc, current ->
                                acc.second to current
                            }.map { (prev, cur) ->
                                !prev.running && cur.running && cur.reason === ModelUpdateReason.USER_REQUEST
                            }.distinctUntilChanged()
                                .filter { it }
                                .collect {
                                    // Only a not-running to running edge maps to true, so one user
                                    // request refreshes once however long the check runs, and
                                    // checks started for other reasons refresh nothing.
                                    Logger.info("Refreshing TBE settings due to the `Check for updates` request")
                                    enterpriseSettingsRefresher.refreshSettings()
                                }
                        }
                    }
                }
        }
    }

}
