package com.jetbrains.toolbox.feature.academy.impl

import com.jetbrains.toolbox.feature.academy.client.LearningCenterClient
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.toCourseData
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadCourseData(
    settingsManager: SettingsManager,
    client: LearningCenterClient
) {
    launch {
        // collectLatest cancels a fetch that is still running when the setting changes again.
        settingsManager.isAcademyTabEnabled().collectLatest { enabled ->
            if (enabled) {
                try {
                    client.updateCourses()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The stored courses stay as they are until the next fetch.
                }
            }
        }
    }
}

/**
 * Loads all courses from the Learning Center API and updates or creates [CourseEntity]
 * instances in the database accordingly.
 *
 * @receiver the [LearningCenterClient] used to fetch course data from the API
 */
private suspend fun LearningCenterClient.updateCourses() {
    val courses = getAllCourses()
    // Fetching happens first so the network call stays outside the change block, and all courses
    // are written in one change.
    change {
        courses.forEach { course ->
            CourseEntity.createOrUpdate(course.id, course.externalId, course.toCourseData())
        }
    }
}
