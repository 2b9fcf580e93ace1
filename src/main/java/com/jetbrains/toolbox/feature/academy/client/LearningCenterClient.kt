package com.jetbrains.toolbox.feature.academy.client

import kotlin.Pair

/**
 * Both methods return nullable lists, so callers must handle null apart from an empty list.
 */
interface LearningCenterClient {

    /**
     * @return a list of public courses catalog elements
     */
    suspend fun getAllCourses(): List<CourseDto>?

    /**
     * @return a list of collections with their children from public catalog
     */
    suspend fun getAllCollections(): List<Pair<String, CatalogCollectionDto>>?

}
