/*
 * Wraps the Compose state holders of the projects list so their values can be read and written:
 * expanded flags, list sizes, the opening flag, the selected index, the group index to locate,
 * subtitles and hover interactions. Each opening path first sets the caller's opening flag to
 * true. It then passes the project to openProjectWithErrorHandling on the given scope, tagged with
 * a keyboard or mouse UI source for statistics. The restart helpers call each list composable
 * again with its captured arguments and a changed mask that forces it to run. All state lives in
 * MutableState objects owned by the caller, so a write here recomposes whichever composables read
 * them.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.ShortcutSubscriptionScope

/**
 * Turns a null onProjectLaunched into an empty lambda, so openProjectWithErrorHandling always gets
 * a callback to run after the launch.
 */
private fun openProjectFromKeyboard(
    projectsViewModel: ProjectListViewModel,
    project: FileSystemProjectViewState,
    openingState: MutableState<Boolean>,
    scope: CoroutineScope,
    onProjectLaunched: (() -> Unit)?,
    statisticsManager: StatisticsManager,
) {
    // The flag is raised before the launch starts, so the row can show its opening look while the
    // work runs on scope.
    setOpeningState(openingState, true)
    openProjectWithErrorHandling(
        scope, onProjectLaunched ?: {}, statisticsManager, projectsViewModel, project,
        FusEnums.UIGenerator.KEYBOARD
    )
}

/**
 * Follows the keyboard path step for step, but tags the launch with MOUSE so statistics can tell
 * the two input sources apart.
 */
private fun openProjectFromMouse(
    projectsViewModel: ProjectListViewModel,
    project: FileSystemProjectViewState,
    openingState: MutableState<Boolean>,
    scope: CoroutineScope,
    onProjectLaunched: (() -> Unit)?,
    statisticsManager: StatisticsManager,
) {
    setOpeningState(openingState, true)
    openProjectWithErrorHandling(
        scope, onProjectLaunched ?: {}, statisticsManager, projectsViewModel, project,
        FusEnums.UIGenerator.MOUSE
    )
}

/**
 * Reading value during composition subscribes the reader, so a later setListExpanded recomposes
 * it.
 */
internal fun isListExpanded(listExpandedState: MutableState<Boolean>): Boolean = listExpandedState.value

private fun setListExpanded(listExpandedState: MutableState<Boolean>, value: Boolean) {
    listExpandedState.value = value
}

/**
 * The size is exposed as a read-only State, so nothing here can change it.
 */
private fun getProjectsListSize(size: State<Int>): Int = size.value

private fun isOpening(openingState: MutableState<Boolean>): Boolean = openingState.value

private fun setOpening(openingState: MutableState<Boolean>, value: Boolean) {
    openingState.value = value
}

/**
 * Follows the same flow as openProjectFromKeyboard, but raises the flag through setOpening.
 */
private fun openSelectedProjectFromKeyboard(
    projectsViewModel: ProjectListViewModel,
    project: FileSystemProjectViewState,
    openingState: MutableState<Boolean>,
    scope: CoroutineScope,
    onProjectLaunched: (() -> Unit)?,
    statisticsManager: StatisticsManager,
) {
    setOpening(openingState, true)
    openProjectWithErrorHandling(
        scope, onProjectLaunched ?: {}, statisticsManager, projectsViewModel, project,
        FusEnums.UIGenerator.KEYBOARD
    )
}

/**
 * The getter and setter share one MutableState, so a new index written by the setter recomposes
 * every reader of this getter.
 */
private fun getIndexOfSpaceProjectsGroupToLocate(indexOfSpaceProjectsGroupToLocateState: MutableState<Int>): Int =
    indexOfSpaceProjectsGroupToLocateState.value

private fun setIndexOfSpaceProjectsGroupToLocate(indexOfSpaceProjectsGroupToLocateState: MutableState<Int>, value: Int) {
    indexOfSpaceProjectsGroupToLocateState.value = value
}

internal fun isGroupListExpanded(listExpandedState: MutableState<Boolean>): Boolean = listExpandedState.value

private fun setGroupListExpanded(listExpandedState: MutableState<Boolean>, value: Boolean) {
    listExpandedState.value = value
}

private fun getGroupListSize(listSizeState: State<Int>): Int = listSizeState.value

// Recomposes ProjectsList with the captured arguments.
private fun restartProjectsList(
    projectsViewModel: ProjectListViewModel,
    toolStatusPerProject: Map<*, *>,
    filter: String?,
    locateSpaceProjectsForDomain: String?,
    onSpaceProjectsLocated: (() -> Unit)?,
    onProjectLaunched: (() -> Unit)?,
    changed: Int,
    default: Int,
    composer: Composer?,
    force: Int,
) {
    // ORing 1 sets the lowest bit of the changed mask, which Compose treats as a forced run
    // instead of a skip. updateChangedFlags then adjusts the other per-parameter bits, so 0b0110
    // enters as 0b0111. The default mask goes through unchanged, so arguments that were left out
    // keep their defaults.
    ProjectsList(
        projectsViewModel, toolStatusPerProject, filter, locateSpaceProjectsForDomain,
        onSpaceProjectsLocated, onProjectLaunched, composer,
        updateChangedFlags(changed or 1), default
    )
}

// Recomposes NoProjects with the captured arguments.
private fun restartNoProjects(filter: String, changed: Int, composer: Composer?, force: Int) {
    // NoProjects gets no default mask, so its filter must always be passed.
    NoProjects(filter, composer, updateChangedFlags(changed or 1))
}

/**
 * The value comes from a State, so a composable that reads it updates when the current favourite
 * project changes.
 */
private fun getCurrentFavoriteProject(currentProject: State<FileSystemProjectViewState>): FileSystemProjectViewState =
    currentProject.value

// Recomposes ProjectFavoriteButton with the captured arguments.
private fun restartProjectFavoriteButton(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    isSelected: Boolean,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    ProjectFavoriteButton(model, project, isSelected, composer, updateChangedFlags(changed or 1))
}

private fun getProjectDisplaySubtitle(displaySubtitle: MutableState<String>): String = displaySubtitle.value

private fun isProjectHovered(isHovered: State<Boolean>): Boolean = isHovered.value

/**
 * Holds the HoverInteraction.Enter that is in effect, or null. HoverInteraction.Exit is built from
 * the Enter it ends, so this object has to be kept until that point.
 */
private fun getProjectEnterInteraction(enterInteraction: MutableState<HoverInteraction.Enter?>): HoverInteraction.Enter? =
    enterInteraction.value

private fun setProjectEnterInteraction(
    enterInteraction: MutableState<HoverInteraction.Enter?>,
    value: HoverInteraction.Enter?,
) {
    enterInteraction.value = value
}

// Registers the hotkey that hides the project.
private fun ShortcutSubscriptionScope.addProjectHideShortcut(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
) {
    // The project is captured when the shortcut is registered, so pressing ProjectHide always
    // marks that project hidden by its projectId.
    addShortcut(ProjectHide) {
        model.markHidden(project.projectId, true)
    }
}

// Recomposes Project with the captured arguments.
private fun restartProject(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    status: ToolStatus,
    current: Boolean,
    opening: Boolean,
    onClick: () -> Unit,
    titleContent: Function3<*, Composer, Int, Unit>,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    // titleContent is a composable lambda that is passed through unchanged, so the title slot
    // matches the first call.
    Project(model, project, status, current, opening, onClick, titleContent, composer, updateChangedFlags(changed or 1))
}

private fun getSpaceProjectDisplaySubtitle(displaySubtitle: MutableState<String>): String = displaySubtitle.value

private fun getSpaceProjectEnterInteraction(enterInteraction: MutableState<HoverInteraction.Enter?>): HoverInteraction.Enter? =
    enterInteraction.value

/**
 * Space rows keep their own hover state, apart from file-system project rows.
 */
private fun setSpaceProjectEnterInteraction(
    enterInteraction: MutableState<HoverInteraction.Enter?>,
    value: HoverInteraction.Enter?,
) {
    enterInteraction.value = value
}

// Recomposes SpaceProject with the captured arguments.
private fun restartSpaceProject(
    model: ProjectListViewModel,
    project: SpaceRepositoryViewState,
    current: Boolean,
    onClick: (() -> Unit)?,
    changed: Int,
    default: Int,
    composer: Composer?,
    force: Int,
) {
    // Passing the default mask through lets an omitted onClick keep its default.
    SpaceProject(model, project, current, onClick, composer, updateChangedFlags(changed or 1), default)
}

private fun getTextAlpha(textAlphaState: State<Float>): Float = textAlphaState.value

private fun getOpeningAlpha(openingAlphaState: State<Float>): Float = openingAlphaState.value

// Recomposes ProjectDescription with the captured arguments.
private fun restartProjectDescription(text: String, opening: Boolean, changed: Int, composer: Composer?, force: Int) {
    ProjectDescription(text, opening, composer, updateChangedFlags(changed or 1))
}

// Recomposes SpaceCloneMenu with the captured arguments.
private fun restartSpaceCloneMenu(
    model: ProjectListViewModel,
    project: SpaceRepositoryViewState,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    SpaceCloneMenu(model, project, composer, updateChangedFlags(changed or 1))
}

// Recomposes ProjectMenu with the captured arguments.
private fun restartProjectMenu(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    ProjectMenu(model, project, composer, updateChangedFlags(changed or 1))
}

/**
 * This getter is internal while its setter is private, so other code in the module can read the
 * selected index but cannot change it.
 */
internal fun getCurrentIndex(currentIndex: MutableState<Int>): Int = currentIndex.value

private fun setCurrentIndex(currentIndex: MutableState<Int>, value: Int) {
    currentIndex.value = value
}
