/*
 * Describes one course as decoded from JSON with kotlinx.serialization.
 */
package com.jetbrains.toolbox.feature.academy.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Keys not declared here are skipped during decoding, so extra fields in the payload do not fail
 * it. Only launchInfo has a default, so it is the only property that may be missing from the
 * input.
 */
@JsonIgnoreUnknownKeys
@Serializable
data class CourseDto (
    val id: String,
    val externalId: String,
    val title: String,
    val source: String,
    val rating: Double?,
    val text: String,
    val about: String?,
    val link: String,
    val tags: List<String>,
    val weight: Int,
    val licenseUrl: String?,
    val syllabus: List<SyllabusItemDto.SyllabusItemContainer>,
    val reportLink: String?,
    val provider: String?,
    val providerUrl: String?,
    val programmingLanguage: String?,
    val launchInfo: LaunchInfoDto? = null
)
