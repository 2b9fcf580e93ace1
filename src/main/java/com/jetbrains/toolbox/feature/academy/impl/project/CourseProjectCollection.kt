/*
 * Keeps the stored course-project entities in step with the detected course records and the
 * project manager's projects, but only while the Academy tab setting is on.
 * collectDetectedCourseProjects watches that setting, and each time it turns on,
 * collectCourseProjects combines the detector state with the project manager state.
 * matchCourseProjects pairs records with non-deleted file-system projects by directory and
 * launch-method channel, and the result replaces all CourseProjectEntity rows in one change.
 * Turning the setting off cancels further updates but leaves the stored rows in place.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectRecordId
import com.jetbrains.toolbox.feature.academy.impl.isAcademyTabEnabled
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

internal fun CoroutineScope.collectDetectedCourseProjects(
    settingsManager: SettingsManager,
    detector: CourseProjectDetector,
    projectManager: ProjectManager,
) {
    launch {
        // collectLatest cancels the running inner collection whenever the setting emits again, so
        // a false value stops all updates.
        settingsManager.isAcademyTabEnabled().collectLatest { isEnabled ->
            if (isEnabled) collectCourseProjects(detector, projectManager)
        }
    }
}

private suspend fun collectCourseProjects(
    detector: CourseProjectDetector,
    projectManager: ProjectManager
) = combine(
    detector.state, projectManager.state, transform = ::matchCourseProjects
).collectLatest { detectedCourseProjects ->
    Logger.debug { "Detected ${detectedCourseProjects.size} course projects" }
    change {
        // Deleting every entity first, inside the same change, makes the stored set match this
        // emission exactly, so projects that no longer match are removed.
        CourseProjectEntity.all().forEach { delete(it) }
        detectedCourseProjects.forEach { (projectId, launchMethodId, courseRecord) ->
            val courseProjectData = CourseProjectData(
                projectId = projectId,
                launchMethodId = launchMethodId,
                recordId = CourseProjectRecordId(courseRecord.id.toString()),
                location = courseRecord.location,
                tasksTotal = courseRecord.tasksTotal,
                tasksSolved = courseRecord.tasksSolved,
            )

            // The entity key is the same record id string stored in recordId.
            CourseProjectEntity.createOrUpdate(courseRecord.id.toString(), courseProjectData)
        }
    }
}

private fun matchCourseProjects(
    detectedCourseProjects: Set<DetectedCourseProjectInfo>, projectManagerModel: ProjectManager.Model
): List<CourseProject> {
    Logger.debug {
        "Matching ${detectedCourseProjects.size} course project records and ${projectManagerModel.projects.size} projects"
    }

    // An empty result still reaches collectCourseProjects, which then removes every stored entity.
    if (detectedCourseProjects.isEmpty() || projectManagerModel.projects.isEmpty()) return emptyList()

    // Only student records of Marketplace courses with a valid id are used for this feature.
    val courseProjectRecordsByLocation =
        detectedCourseProjects.filter { it.courseRecord.id > 0 && it.courseRecord.type == "Marketplace" && it.courseRecord.courseMode == CourseMode.STUDENT }
            .groupBy { it.courseRecord.location }

    // associateBy keeps the last project when two projects resolve to the same directory.
    val mutableFileSystemProjectsByProjectDir =
        projectManagerModel.projects.filterIsInstance<FileSystemProject>()
            .filter { !it.deleted }
            .associateBy { it.projectDirectory() }

    return courseProjectRecordsByLocation.mapNotNull { (location, records) ->
        val foundProject = mutableFileSystemProjectsByProjectDir[location] ?: return@mapNotNull null
        val projectId = foundProject.id

        val knownChannels = records.map { it.channelId }.toSet()
        // Launch methods are checked in sortedLaunchMethods order, and the first one whose channel
        // appears among this location's records wins. For example, with records on channels A and
        // B and methods ordered B then A, B is chosen.
        val matchingLaunchMethod =
            projectManagerModel.sortedLaunchMethods(foundProject.id).filterIsInstance<InstalledToolOpenProject>()
                .firstOrNull { it.channelId in knownChannels } ?: return@mapNotNull null

        val foundCourseRecord =
            records.find { it.channelId == matchingLaunchMethod.channelId } ?: return@mapNotNull null

        // The distinctBy that follows keeps only the first entry for each record id.
        CourseProject(projectId, matchingLaunchMethod.id, foundCourseRecord.courseRecord)
    }.distinctBy { it.courseRecord.id }
}

// For a solution file the project directory is its parent directory.
private fun FileSystemProject.projectDirectory(): Path {
    val dir = directory.normalized()
    // A solution path such as /work/app/App.sln maps to /work/app, and a path with no parent is
    // kept as is.
    return if (dir.extensionWithoutDot == "sln") dir.parent ?: dir else dir
}
