/*
 * Lists the two actions a project can receive: index or cancel.
 */
package com.jetbrains.toolbox.project

enum class ProjectIndexingAction {
    INDEX,
    CANCEL
}
