/*
 * Orders project entries for display: favorites come first, sorted by name, then non-favorites
 * from newest to oldest lastModified, with name breaking ties. Only the nested project data
 * affects ordering.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProjectEntry(
  val key: String,
  val project: ProjectJson,
  val openItems: List<OpenItem>,
  val defaultOpenItemKey: String,
) : Comparable<ApplicationManagerModelProjectEntry> {
  data class ProjectJson(
    val name: String,
    val fullPath: String,
    val favorite: Boolean,
    val displayPath: String,
    val lastModified: Long,
    val vcsInfo: List<VcsInfo>,
    val lightIconUrl: String,
    val darkIconUrl: String
  )

  /**
   * Name comparison uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
   */
  override fun compareTo(other: ApplicationManagerModelProjectEntry): Int {
    return when {
      project.favorite && other.project.favorite -> project.name.compareTo(other.project.name)
      project.favorite && !other.project.favorite -> -1
      !project.favorite && other.project.favorite -> 1
      else -> compareTo(project, other.project)
    }
  }

  // most recently modified first
  private fun compareTo(first: ProjectJson, second: ProjectJson): Int {
    return when {
      // same last modified timestamp, order by name
      first.lastModified == second.lastModified -> first.name.compareTo(second.name)
      // Example: lastModified 200 against 100 returns -1, so the newer project sorts first.
      first.lastModified > second.lastModified -> -1
      else -> 1
    }
  }
}
