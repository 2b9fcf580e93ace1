/*
 * Describes an EventBatch that also carries a title and an optional AuthToken source.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.AuthToken

interface DescribedItem : EventBatch {
    val title: String
    val source: AuthToken?
}
