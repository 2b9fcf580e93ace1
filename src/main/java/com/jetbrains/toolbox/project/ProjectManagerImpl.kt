/*
 * Turns the states of all project detectors into one project model flow and opens projects with
 * installed tools. The combined detector flow is passed through each updater in ascending order,
 * and the result is kept as a state flow in this manager's own scope. Detected projects that share
 * an id are merged per project type, and their sources are joined. Launching picks a path from the
 * launch method and project type.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class ProjectManagerImpl(
    detectors: List<ProjectDetector>,
    updaters: List<ProjectModelUpdater>,
    projectRefreshTrigger: ProjectRefreshTrigger,
    private val toolLauncher: ToolLauncher,
    private val availableToolFlow: StateFlow<AvailableTools>,
) : ProjectManager {

    /**
     * Lazy is needed because coroutineScope is declared below; an eager initializer would run
     * before that field is set. Until the first emission, the state holds an empty model.
     */
    override val state: StateFlow<ProjectManager.Model> by lazy {
        val delegates = updaters.sortedBy { it.order }
        val startFlow: Flow<ProjectManager.Model> = ProjectManagerImplStateCombine(detectors.map(ProjectDetector::state).toTypedArray(), this)
        // Each updater wraps the flow built so far, so with orders 1 and 2 the order-2 updater
        // sees the output of the order-1 updater.
        delegates.fold(startFlow) { state, update -> update.updateProjectModel(state) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, ProjectManager.Model(emptySet(), emptySet(), emptyMap(), emptyMap(), emptyMap()))
    }

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Asks for one scan when the manager is built, without blocking the constructor.
        coroutineScope.launch { projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN) }
    }

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        // Any other pairing of launch method and project type returns without doing anything.
        when {
            launchMethod is InstalledToolOpenProject && project is FileSystemProject -> openWithInstalled(
                project,
                launchMethod
            )

            launchMethod is InstalledToolOpenProject && project is VcsRepository -> cloneWithInstalled(
                project,
                launchMethod
            )

            launchMethod is AvailableToolInstallAndOpenProject -> {
                val availableTool = availableToolFlow.value.tools[launchMethod.toolId]
                // The message uses "tool name version" from the stable build if the tool is known,
                // and the raw tool id otherwise.
                val toolName = availableTool?.stableToolBuild
                    ?.let { "${it.tool.name} ${it.version.name}" }
                    ?: launchMethod.toolId.value
                throw ToolNotInstalledException(toolName)
            }

            else -> Unit
        }
    }

    private suspend fun openWithInstalled(
        project: FileSystemProject,
        installedToolOpenProject: InstalledToolOpenProject
    ) {
        // Suspends until the launch has finished.
        toolLauncher.launchTool(installedToolOpenProject.channelId, project.path.toString()).await()
    }

    private suspend fun cloneWithInstalled(
        project: VcsRepository,
        installedToolOpenProject: InstalledToolOpenProject
    ) {
        // The clone URL goes into a checkout link that the tool opens, with the Git plugin marked
        // as required.
        val link = "jetbrains://idea/checkout/git?checkout.repo=${project.cloneUrl}&idea.required.plugins.id=Git4Idea"
        toolLauncher.launchTool(installedToolOpenProject.channelId, link).await()
    }

    /**
     * Keeps only projects of the given class in each id group and drops groups that have none. It
     * merges the rest into one project whose sources are the union of all the group's sources.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <P : Project> filterAndMergeDetectedProjects(
        detectedProjectGroups: Iterable<Iterable<DetectedProject>>,
        clazz: KClass<P>,
        mergeWith: (Iterable<P>) -> P
    ): Iterable<DetectedProject> = detectedProjectGroups.mapNotNull { group ->
        group.filter { clazz.isInstance(it.project) }
            .takeIf { detectedProjects -> detectedProjects.isNotEmpty() }
            ?.let { detectedProjects ->
                val mergedProject =
                    mergeWith(detectedProjects.map { it.project as P })
                val source = detectedProjects.flatMap { it.sources }.toSet()
                DetectedProject(mergedProject, source)
            }
    }

    /**
     * Merges multiple file system projects into a single project. If there are multiple projects,
     * the first project is used as a base for the merge.
     *
     * The merged name is the first name that differs from its project's directory name but matches
     * its project file's name without extension; otherwise the first project's name is used.
     */
    internal fun mergeFileSystemProjects(projects: Iterable<FileSystemProject>): FileSystemProject {
        // A single project is returned unchanged. Empty input throws through first().
        return projects.singleOrNull() ?: FileSystemProject(
            id = projects.first().id,
            name = projects.firstNotNullOfOrNull { project ->
                val name = project.name
                // Takes a name only if it came from the project file rather than the directory.
                if (name != project.directory.name && name == project.file?.nameWithoutExtension) {
                    name
                } else {
                    null
                }
            } ?: projects.first().name,
            iconSet = projects.firstNotNullOfOrNull { it.iconSet.takeIf { it != IconSet.EMPTY } } ?: IconSet.EMPTY,
            directory = projects.first().directory,
            file = projects.firstNotNullOfOrNull { it.file },
            lastModified = projects.maxOf(FileSystemProject::lastModified),
        )
    }

    /**
     * Every project after the first is dropped.
     */
    internal fun mergeVcsProjects(projects: Iterable<VcsRepository>): VcsRepository {
        return projects.first()
    }

    internal fun combineAndConvert(detectedProjects: Collection<DetectedProject>): ProjectManager.Model {
        // Projects with the same id are merged together. A group can hold both types and then
        // yields one project of each.
        val groupedDetectedProjects = detectedProjects.groupBy { it.project.id }.values
        val mergedDetectedProjects =
            filterAndMergeDetectedProjects(groupedDetectedProjects, FileSystemProject::class, this::mergeFileSystemProjects) +
                filterAndMergeDetectedProjects(groupedDetectedProjects, VcsRepository::class, this::mergeVcsProjects)
        val projects = mergedDetectedProjects
            .map { it.project }
            .toSet()
        // If an id has both a file system and a VCS project, the VCS entry comes later and
        // replaces the sources for that id.
        val projectSources = mergedDetectedProjects.associate { it.project.id to it.sources }
        return ProjectManager.Model(
            projects = projects,
            launchMethods = emptySet(),
            launchMethodsForProjects = emptyMap(),
            linkedProjects = emptyMap(),
            sources = projectSources,
        )
    }

}
