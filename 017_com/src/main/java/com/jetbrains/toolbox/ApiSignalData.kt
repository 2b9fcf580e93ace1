/*
 * Keeps only local entries whose feed item matches both the given build and application type,
 * preserving order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal fun List<ApplicationManagerModelLocalEntryModel>.filterByBuild(build: String, applicationType: String)
: List<ApplicationManagerModelLocalEntryModel> =
    filter {
        it.feedItem.applicationType == applicationType && it.feedItem.build == build
    }
