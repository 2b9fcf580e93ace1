/*
 * Publishes detected projects as a flow, each emission a collection of them.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.Flow

interface ProjectDetector {
    val state: Flow<Collection<DetectedProject>>
}
