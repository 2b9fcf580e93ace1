/*
 * Converts a course transfer object into CourseData, dropping courses that carry no launch
 * information.
 */
@file:JvmName("CourseDataKt")

package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.feature.academy.client.CourseDto

fun CourseDto.toCourseDataOrNull(): CourseData? {
  // CourseData needs a non-null LaunchInfo, so a course without launch info returns null instead
  // of being built.
  val launchInfoDto = launchInfo ?: return null
  return CourseData(
    title = title,
    source = source,
    rating = rating,
    text = text,
    about = about,
    link = link,
    tags = tags,
    provider = provider,
    providerUrl = providerUrl,
    weight = weight,
    licenseUrl = licenseUrl,
    syllabus = syllabus.map { it.toSyllabusItemContainer() },
    reportLink = reportLink,
    programmingLanguage = programmingLanguage,
    launchInfo = launchInfoDto.toLaunchInfo()
  )
}
