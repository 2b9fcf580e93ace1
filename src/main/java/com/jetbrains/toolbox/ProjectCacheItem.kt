/*
 * Holds one cached project list and its modification stamp, compared by both fields.
 */
package com.jetbrains.toolbox

data class ProjectCacheItem(val projects: List<Project>, val lastModified: Long) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as ProjectCacheItem

    if (projects != other.projects) return false
    if (lastModified != other.lastModified) return false

    return true
  }

  override fun hashCode(): Int {
    // Combines both fields that equals compares, so equal items hash equally.
    return 31 * projects.hashCode() + lastModified.hashCode()
  }
}
