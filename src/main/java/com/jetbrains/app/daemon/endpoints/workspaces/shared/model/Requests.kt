/*
 * Request bodies for the workspace endpoints, each a serializable data class whose JSON keys are
 * fixed by @SerialName. Each comes with a builder DSL: a top-level function named like the class
 * runs the block on a fresh Builder, then calls its internal build. Builder properties start
 * unassigned, so a block that skips one makes build throw instead of sending a default; for
 * example, OpenMethodUsage { workspaceId = "w"; openMethodId = "m" } throws because lastOpenedAt
 * is unset.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlin.properties.Delegates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Marks a workspace as a favorite, or not. */
@Serializable
data class SetWorkspaceFavoriteRequest(@SerialName("favorite") val favorite: Boolean) {
  class Builder {
    /**
     * This uses Delegates.notNull because lateinit is not allowed on a primitive type such as
     * Boolean. Reading it while unassigned throws IllegalStateException.
     */
    var favorite by Delegates.notNull<Boolean>()

    internal fun build(): SetWorkspaceFavoriteRequest = SetWorkspaceFavoriteRequest(favorite)
  }
}

/**
 * Sharing the class name lets callers write SetWorkspaceFavoriteRequest { favorite = true }, which
 * reads like a constructor call.
 */
fun SetWorkspaceFavoriteRequest(block: SetWorkspaceFavoriteRequest.Builder.() -> Unit): SetWorkspaceFavoriteRequest =
  SetWorkspaceFavoriteRequest.Builder().apply(block).build()

/** Chooses the open method a workspace opens with by default. */
@Serializable
data class SetDefaultOpenMethodRequest(@SerialName("openMethodId") val openMethodId: String) {
  class Builder {
    lateinit var openMethodId: String

    internal fun build(): SetDefaultOpenMethodRequest = SetDefaultOpenMethodRequest(openMethodId)
  }
}

fun SetDefaultOpenMethodRequest(block: SetDefaultOpenMethodRequest.Builder.() -> Unit): SetDefaultOpenMethodRequest =
  SetDefaultOpenMethodRequest.Builder().apply(block).build()

/** When a workspace was last opened with an open method (epoch milliseconds). */
@Serializable
data class OpenMethodUsage(
  @SerialName("workspaceId") val workspaceId: String,
  @SerialName("openMethodId") val openMethodId: String,
  @SerialName("lastOpenedAt") val lastOpenedAt: Long,
) {
  class Builder {
    lateinit var workspaceId: String
    lateinit var openMethodId: String
    var lastOpenedAt by Delegates.notNull<Long>()

    internal fun build(): OpenMethodUsage = OpenMethodUsage(workspaceId, openMethodId, lastOpenedAt)
  }
}

fun OpenMethodUsage(block: OpenMethodUsage.Builder.() -> Unit): OpenMethodUsage =
  OpenMethodUsage.Builder().apply(block).build()

@Serializable
data class OpenMethodUsagesBatchInsertRequest(@SerialName("usages") val usages: List<OpenMethodUsage>) {
  class Builder {
    /**
     * An empty list counts as assigned and builds a request with no usages; only a list that was
     * never assigned throws.
     */
    lateinit var usages: List<OpenMethodUsage>

    internal fun build(): OpenMethodUsagesBatchInsertRequest = OpenMethodUsagesBatchInsertRequest(usages)
  }
}

fun OpenMethodUsagesBatchInsertRequest(block: OpenMethodUsagesBatchInsertRequest.Builder.() -> Unit): OpenMethodUsagesBatchInsertRequest =
  OpenMethodUsagesBatchInsertRequest.Builder().apply(block).build()
