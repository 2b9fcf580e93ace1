/*
 * Action values that ProjectIndexer.actionsPerProject reports per project.
 */
package com.jetbrains.toolbox.project

enum class ProjectIndexerAction {
  INDEX,
  CANCEL
}
