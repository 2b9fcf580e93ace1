/*
 * Models a course for display, with two flags derived from its tags and provider.
 */
package com.jetbrains.toolbox.feature.academy.entity

data class CourseData(
  val title: String,
  private val source: String,
  private val rating: Double?,
  val text: String,
  private val about: String?,
  private val link: String,
  val tags: List<String>,
  val weight: Int,
  val licenseUrl: String?,
  val syllabus: List<SyllabusItem.SyllabusItemContainer>,
  val reportLink: String?,
  private val provider: String?,
  private val providerUrl: String?,
  val programmingLanguage: String?,
  private val launchInfo: LaunchInfo
) {
  /**
   * The tag must match exactly, including case, so "beginner-friendly" gives false.
   */
  val isBeginnerFriendly: Boolean
    get() = "Beginner-friendly" in tags

  /**
   * A null provider gives false.
   */
  val isByJetBrainsAcademy: Boolean
    get() = "JetBrains s.r.o." == provider

  companion object
}
