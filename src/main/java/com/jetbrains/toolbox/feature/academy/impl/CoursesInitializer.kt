/*
 * Keeps stored course entities in step with the learning-center backend while the Academy tab
 * setting is on. A launched coroutine watches the setting, and each true value fetches all courses
 * and writes them in one change block, one entity per course that has launch info.
 */
package com.jetbrains.toolbox.feature.academy.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.academy.client.CourseDto
import com.jetbrains.toolbox.feature.academy.client.LearningCenterClient
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.toCourseDataOrNull
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun CoroutineScope.loadCourseData(
    settingsManager: SettingsManager,
    client: LearningCenterClient
) {
    launch {
        // collectLatest cancels an unfinished fetch when the setting emits again.
        settingsManager.isAcademyTabEnabled().collectLatest { enabled ->
            if (enabled) {
                try {
                    client.updateCourses()
                } catch (e: CancellationException) {
                    // Rethrown so cancellation stops the coroutine instead of being logged as a
                    // failed update.
                    throw e
                } catch (e: Exception) {
                    // The stored courses stay as they are until the next fetch.
                    Logger.warn(e) { "Failed to update courses" }
                }
            }
        }
    }
}

private suspend fun LearningCenterClient.updateCourses() {
    // A null response becomes an empty list, so nothing is written and stored courses stay
    // unchanged.
    val courses = getAllCourses().orEmpty()
    change {
        updateCoursesInChange(courses = courses, changeScope = this)
    }
}

private fun updateCoursesInChange(
    courses: List<CourseDto>,
    changeScope: ChangeScope
) {
    for (course in courses) {
        val data = course.toCourseDataOrNull()
        if (data == null) {
            Logger.warn("Skipping course ${course.id}: no launch info in backend response")
            continue
        }

        with(changeScope) { CourseEntity.createOrUpdate(
            course.id,
            course.externalId,
            data
        ) }
    }
}
