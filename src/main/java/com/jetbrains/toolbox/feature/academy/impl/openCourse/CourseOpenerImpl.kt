/*
 * Opens a course for a request by finding or installing a compatible tool, reconfiguring it, then
 * launching it with course arguments, and records each step as the request's state in the entity
 * store. Calls to open for the same request are deduplicated through that store, and only a call
 * that gets a fresh id launches a background job. open and cancel share a mutex-guarded map of
 * running jobs, and each job removes its own entry when it ends. Any exception or cancellation
 * inside a job sets the state to Cancelled and is then rethrown. Statistics are logged when the
 * request arrives, when the tool is installed or found, and when the course dialog opens.
 */
package com.jetbrains.toolbox.feature.academy.impl.openCourse

import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.academy.entity.InstalledToolInfo
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseEntity
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.Configured
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.Configuring
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.Error
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ErrorKind.ConfigurationFailed
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ErrorKind.ToolInstallationFailed
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ErrorKind.ToolNotFound
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.Finished
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ToolInstallation
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ToolInstallationStarted
import com.jetbrains.toolbox.feature.academy.entity.OpenCourseState.ToolInstalledOrFound
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.Failed
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.InstalledOrFound
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.Installing
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.NotFound
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.Started
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager.TerminalToolInstallationState
import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequestId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.EducationalToolInstallation
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import fleet.kernel.change
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class CourseOpenerImpl(
    private val courseToolManager: CourseToolManager,
    private val courseToolReconfiguratorFactory: CourseToolReconfiguratorFactory,
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
    private val os: Os,
) : CourseOpener {

    companion object {
        /**
         * Thresholds compared with the request's minPluginVersion in createOpenCourseCommandArgs
         * to pick the argument format.
         */
        private val PLUGIN_2025_3 = BuildNumber("2025.3")
        private val PLUGIN_2025_7 = BuildNumber("2025.7")
    }

    /**
     * Guards jobs, and is held across the store change and the launch in open, so an id that open
     * returns already has its job registered before cancel can look it up.
     */
    private val mutex = Mutex()
    /**
     * Holds only running jobs: open adds an entry, and the job's own finally block removes it.
     */
    private val jobs = mutableMapOf<OpenCourseRequestId, Job>()

    /**
     * Example: the first call for a request creates its entity with newId and launches a job. A
     * second call while that one is unfinished gets the existing id and launches nothing. A call
     * after the state turns terminal replaces the entity and starts over.
     */
    override suspend fun open(request: OpenCourseRequest): OpenCourseRequestId = mutex.withLock {
        val newId = OpenCourseRequestId()

        val id = change {
            openCourseIdChange(request, newId)
        }

        if (id == newId) {
            jobs[id] = coroutineScope.launch {
                openCourse(id, request)
            }
        }

        id
    }

    override suspend fun cancel(requestId: OpenCourseRequestId) {
        // The lookup happens under the lock and the cancel outside it. An unknown or already
        // finished id yields null and does nothing.
        mutex.withLock { jobs[requestId] }?.cancel()
    }

    // An unfinished request for the same course request keeps its id; a finished one gives way to the new id.
    context(_: ChangeScope)
    private fun openCourseIdChange(request: OpenCourseRequest, newId: OpenCourseRequestId): OpenCourseRequestId {
        val existing = OpenCourseEntity.get(request)
        if (existing != null && !existing.state.isTerminal) return existing.id
        existing?.let { OpenCourseEntity.remove(it.id) }
        return OpenCourseEntity.create(newId, request).id
    }

    /**
     * Sets Cancelled for failures as well as cancellation, since openCourse calls it for every
     * Throwable.
     */
    private suspend fun openCourseCleanup(id: OpenCourseRequestId) {
        updateState(id, OpenCourseState.Cancelled)
    }

    private suspend fun openCourse(id: OpenCourseRequestId, request: OpenCourseRequest) {
        try {
            runOpenCourse(id, request)
        } catch (e: Throwable) {
            // Cleanup runs as NonCancellable so its suspending calls still complete inside a
            // cancelled coroutine, and the exception is rethrown so cancellation or failure keeps
            // propagating.
            withContext(NonCancellable) {
                openCourseCleanup(id)
            }
            throw e
        } finally {
            // Removal also runs as NonCancellable because withLock suspends and would otherwise
            // throw in a cancelled coroutine, leaving a stale entry in jobs.
            withContext(NonCancellable) {
                mutex.withLock {
                    jobs.remove(id)
                }
            }
        }
    }

    /**
     * Moves the state through installation, Configuring, Configured and Finished. Each early
     * return leaves the Error state that was set just before it.
     */
    private suspend fun runOpenCourse(id: OpenCourseRequestId, request: OpenCourseRequest) {
        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseRequest) {
            courseId = request.courseId
            source = request.source
        }

        // Every installation state is mirrored into the entity. first stops collecting at the
        // first terminal state. Only InstalledOrFound yields tool info, so NotFound and Failed
        // give null.
        val toolInfo = courseToolManager.findSuitableToolOrInstall(
            request.compatibleToolIds,
            request.minToolVersion
        ).onEach { state ->
            when (state) {
                Started -> updateState(id, ToolInstallationStarted)

                is Installing -> updateState(id, ToolInstallation(state.build, state.channelId))

                is InstalledOrFound -> {
                    logToolInstallation(
                        request,
                        if (state.info.installed) EducationalToolInstallation.INSTALLED else EducationalToolInstallation.FOUND,
                        state.info
                    )
                    updateState(id, ToolInstalledOrFound(state.info))
                }

                NotFound -> {
                    // NotFound is logged as FAILED_TO_INSTALL, the same as a failed install, with
                    // no tool or version.
                    logToolInstallation(request, EducationalToolInstallation.FAILED_TO_INSTALL, null)

                    updateState(id, Error(ToolNotFound))
                }

                is Failed -> {
                    logToolInstallation(request, EducationalToolInstallation.FAILED_TO_INSTALL, null)

                    updateState(id, Error(ToolInstallationFailed(state.build)))
                }
            }
        }.filterIsInstance<TerminalToolInstallationState>().first().run {
            (this as? InstalledOrFound)?.info
        }

        // The Error state for this case was already stored by the onEach handler above.
        if (toolInfo == null) return

        updateState(id, Configuring)
        val toolReconfigurator = courseToolReconfiguratorFactory.createToolReconfigurator(request)
        // Reconfiguration is started here, and its outcome is read from the reconfigurator's state
        // flow below.
        toolManager.reconfigure(toolInfo.channelId, toolReconfigurator)

        // Waits for the first Finished state, wrapped in toolManager's
        // withToolOperationCancellation for the tool's channel.
        val toolReconfiguratorState = with(toolManager) {
            withToolOperationCancellation(toolInfo.channelId) {
                toolReconfigurator.state.filterIsInstance<CourseToolReconfigurator.State.Finished>().first()
            }
        }

        // Without the plugin the tool is not launched, and the error carries the tool info.
        if (!toolReconfiguratorState.jetBrainsAcademyPluginInstalled) {
            updateState(id, Error(ConfigurationFailed(toolInfo)))
            return
        }

        updateState(id, Configured)

        val args = createOpenCourseCommandArgs(request, os)
        toolLauncher.launchTool(toolInfo.channelId, null, false, null, args)

        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseDialog) {
            courseId = request.courseId
            source = request.source
            tool = toolInfo.tool.toolId
            version = toolInfo.tool.buildNumber
        }

        // Finished is stored only after the launch and the dialog statistics.
        updateState(id, Finished)
    }


    /**
     * Each update is its own change call, so states are written one at a time in the order they
     * happen.
     */
    private suspend fun updateState(id: OpenCourseRequestId, state: OpenCourseState) {
        change {
            OpenCourseEntity.updateState(id, state)
        }
    }

    /**
     * tool and version are null when info is null, as in the NotFound and Failed cases.
     */
    private fun logToolInstallation(
        request: OpenCourseRequest,
        installation: EducationalToolInstallation,
        info: InstalledToolInfo?
    ) {
        statisticsManager.logger.logVararg(Fus.Counters.Educational.toolInstallation) {
            courseId = request.courseId
            source = request.source
            tool = info?.tool?.toolId
            version = info?.tool?.buildNumber
            this.installation = installation
        }
    }

    /**
     * Example: source S, course "123", params {a=1}. At 2025.7 or above: openCourse --S 123 --a 1.
     * From 2025.3 up to 2025.7: openCourse --S 123 --course-params {"a":"1"}. Below 2025.3 no
     * params are passed at all.
     */
    private fun createOpenCourseCommandArgs(request: OpenCourseRequest, os: Os): List<String> {
        val args = mutableListOf("openCourse", "--" + request.source, request.courseId)

        // Newer plugins take each course parameter as its own option, older ones a single JSON argument
        if (request.minPluginVersion >= PLUGIN_2025_7) {
            // Options are added in the map's iteration order, each name followed by its value.
            for ((paramName, value) in request.courseParams) {
                args.addAll(listOf("--" + paramName, value))
            }
        } else if (request.minPluginVersion >= PLUGIN_2025_3) {
            val serializedCourseParams = Json.encodeToString(request.courseParams).let {
                // Quotes inside the JSON argument have to be escaped on Windows
                when (os) {
                    // For example, {"a":"1"} becomes {\"a\":\"1\"}. On other systems the JSON is
                    // passed unchanged.
                    Os.Windows -> it.replace("\"", "\\\"")
                    else -> it
                }
            }
            args.addAll(listOf("--course-params", serializedCourseParams))
        }

        return args
    }
}
