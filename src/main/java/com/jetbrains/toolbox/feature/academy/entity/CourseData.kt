/*
 * Holds one course's catalog details and derives display values from them: beginner-friendly from
 * the tags, JetBrains Academy authorship from the provider, and a normalized language key.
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
    private val programmingLanguage: String?,
    val launchInfo: LaunchInfo,
) {
    /**
     * Exact, case-sensitive tag match.
     */
    val isBeginnerFriendly: Boolean get() = tags.contains("Beginner-friendly")

    val isByJetBrainsAcademy: Boolean get() = provider == "JetBrains s.r.o."

    val programmingLanguageKey: String? get() {
        val language = programmingLanguage?.lowercase()
        // Lowercases first: "C++" and "ObjectiveC" both become "cpp", "Kotlin" becomes "kotlin",
        // and null stays null.
        return if (language != "objectivec" && language != "c++") language else "cpp"
    }

    companion object
}
