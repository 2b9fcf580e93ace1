/*
 * Forwards daemon connection events to a DaemonHealthReporter only while the advanced
 * health-reporting setting is on. reportWhileEnabled watches that setting and, each time it turns
 * true, reuses or creates a reporter and runs its periodic reporting until the setting changes.
 * When that run ends, the reporter is cleared. The event overrides read the current reporter under
 * the lock and silently drop events when there is none. The last client-start version is kept so
 * that a reporter created later still receives it.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.daemon.client.health.DaemonHealthReporter
import com.jetbrains.daemon.client.health.daemonHealthReporter
import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.uuid.Uuid

class ToolboxDaemonHealthReporting(
    private val settings: StateFlow<SelfSettings>,
    private val httpClient: HttpClientProvider,
    private val dataDirectory: Path,
) : DaemonEventReporter {

    /**
     * Guards every read and swap of reporter between the collecting coroutine and the threads that
     * call the event methods.
     */
    private val lock = Any() //원자 설정을 위한 값
    /**
     * Last value given to onDaemonClientStarted, replayed into each reporter built by
     * createReporter.
     */
    private var startedVersion: String? = null
    /**
     * Built at construction when reporting is already enabled, so events arriving before
     * reportWhileEnabled runs are not dropped; the first collection then reuses it through the ?:
     * branch.
     */
    private var reporter: DaemonHealthReporter? = if (settings.value.advanced.daemonHealthReportingEnabled) createReporter() else null

    suspend fun reportWhileEnabled(): Nothing {
        settings                                                            // 전체 설정
            .map { it.advanced.daemonHealthReportingEnabled }               // 현재 건강 보고 설정값 추출
            .distinctUntilChanged()                                     // 값 변경 될때마다 값을 받게함.
            .collectLatest { isEnabled ->
                // 새 값이 오면 이전 블록(reportPeriodically)은 취소됨.
                if (isEnabled.not()) return@collectLatest   // 비활성화 되어있는경우 진행안함.
                val daemonHealthReporter = synchronized(lock){  // 기존 reporter 를 쓰거나 새로 만들어 저장함.
                    reporter ?: createReporter().also { reporter = it } // ?:로 null 체크.
                }

                // When collectLatest cancels this block because the setting turned false, finally
                // removes the reporter, so later events are ignored until a fresh reporter is
                // created.
                try {
                    daemonHealthReporter.reportPeriodically()
                } finally {
                    synchronized(lock) {
                        // Identity check: the field is cleared only if it still holds this same
                        // instance, so any other reporter stored there stays in place.
                        if (reporter === daemonHealthReporter) {
                            reporter = null
                        }
                    }
                }
            }
        // settings 는 StateFlow 라 완료되지 않으므로 이 지점에는 도달하지 않음.
        error("unreachable: the settings flow never completes")
    }

    /**
     * If the daemon client has already started, the new reporter receives that version at once, so
     * it does not miss the earlier start event.
     */
    private fun createReporter(): DaemonHealthReporter {
        return daemonHealthReporter(
            applicationName = "JetBrains App",
            applicationVersion = "3.9.1.89198", // 버전 관리용
            httpClientFactory = httpClient::createClient,
            dataDirectory = dataDirectory,
        ).also { created ->
            startedVersion?.let(created::onDaemonClientStarted)
        }
    }


    override fun onDaemonClientStarted(requiredVersion: String) {
        startedVersion = requiredVersion
        // The reporter is only read under the lock; the delegate call runs after the lock is
        // released.
        synchronized(lock) { reporter }
            ?.onDaemonClientStarted(requiredVersion)
    }

    override fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: DaemonEventReporter.LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult,
    ) {
        // A null reporter (reporting disabled) means the attempt is not recorded at all.
        synchronized(lock) { reporter }
            ?.reportConnectionAttempt(
                iteration,
                iterationId,
                attempt,
                source,
                subAttempt,
                beforeAttemptDuration,
                attemptDuration,
                elapsedSinceIterationStart,
                result,
            )
    }

    override fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo,
    ) {
        synchronized(lock) { reporter }?.reportConnected(
            iteration,
            iterationId,
            downtime,
            attempts,
            connectedTo,
        )
    }

    override fun reportDisconnected(
        iteration: Int,
        iterationId: Uuid,
        uptime: Duration,
        disconnectedFrom: DaemonProcessInfo,
    ) {
        synchronized(lock) { reporter }?.reportDisconnected(iteration, iterationId, uptime, disconnectedFrom)
    }
}
