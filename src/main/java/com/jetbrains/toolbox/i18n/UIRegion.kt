/*
 * Lists the regions a user can pick, each with a translatable title and a short code. fromCode
 * turns a stored code back into its entry.
 */
package com.jetbrains.toolbox.i18n

enum class UIRegion(val title: LocalizableString, val regionCode: String) {
    AFRICA(trl("Africa"), "africa"),
    AMERICAS(trl("Americas"), "americas"),
    ASIA_PACIFIC(trl("Asia Pacific (except for China Mainland)"), "apac"),
    CHINA_MAINLAND(trl("China Mainland"), "china"),
    EUROPE(trl("Europe"), "europe"),
    MIDDLE_EAST(trl("Middle East"), "middle_east"),
    OCEANIA(trl("Oceania"), "oceania"),
    NOT_SPECIFIED(trl("Not specified"), "not_set");

    companion object {
        /**
         * A null code or one with no match returns NOT_SPECIFIED. The match is exact and
         * case-sensitive, so "apac" gives ASIA_PACIFIC while "APAC" gives NOT_SPECIFIED.
         */
        fun fromCode(regionCode: String?): UIRegion {
            return when (regionCode) {
                null -> NOT_SPECIFIED
                else -> entries.find { it.regionCode == regionCode } ?: NOT_SPECIFIED
            }
        }
    }
}
