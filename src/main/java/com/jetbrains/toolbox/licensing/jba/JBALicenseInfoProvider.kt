/*
 * Limits how often application refreshes are acted on, using a cooldown window. The constructor
 * launches a coroutine that watches the refresher's status and keeps only Refreshing values. Under
 * a mutex, it compares the clock with refreshAfter and either skips or moves the window forward.
 * collectLatest cancels a still-running handler when a newer Refreshing value arrives.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponentImpl
import com.jetbrains.toolbox.licensing.LicenseSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.minutes

class JBALicenseInfoProvider(
    private val jbaLicenseInfoDownloader: JBALicenseInfoDownloader,
    private val accountProvider: JetBrainsAccountProvider,
    private val applicationRefresher: ApplicationsRefresher,
    private val clock: Clock,
    coroutineScope: CoroutineScope
) : LicenseInfoProviderComponentImpl(LicenseSource("jba")) {

    private val mutex = Mutex()

    /**
     * Starting at DISTANT_PAST lets the first Refreshing value always pass the check.
     */
    private var refreshAfter: Instant = Instant.DISTANT_PAST

    init {
        coroutineScope.launch {
            applicationRefresher.status.filterIsInstance<ApplicationsRefreshStatus.Refreshing>().collectLatest {
                mutex.withLock {
                    // Skip refreshes that arrive during the cooldown window
                    val now = clock.now()
                    if (now < refreshAfter) return@withLock
                    // With a refresh at time t, refreshAfter becomes t+40min. A refresh at t+20min
                    // is skipped. One at exactly t+40min passes, because the check is a strict
                    // less-than.
                    refreshAfter = now + COOLDOWN_DURATION
                }
            }
        }
    }
}

private val COOLDOWN_DURATION = 40.minutes
