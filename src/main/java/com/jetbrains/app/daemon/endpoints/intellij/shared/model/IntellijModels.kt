package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlin.properties.Delegates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A workspace's icon for the light and the dark theme, each an address or null. */
@Serializable
data class Icon(
  @SerialName("light") val light: String? = null,
  @SerialName("dark") val dark: String? = null,
) {
  class Builder {
    var light: String? = null
    var dark: String? = null

    internal fun build(): Icon = Icon(light, dark)
  }
}

fun Icon(block: Icon.Builder.() -> Unit): Icon = Icon.Builder().apply(block).build()

/** A project folder an IntelliJ-based tool knows, with the product codes of the tools that know it. */
@Serializable
data class UpsertedIntellijWorkspace(
  @SerialName("path") val path: String,
  @SerialName("title") val title: String,
  @SerialName("productCodes") val productCodes: List<String>,
  @SerialName("lastModified") val lastModified: Long? = null,
  @SerialName("icon") val icon: Icon? = null,
) {
  class Builder {
    lateinit var path: String
    lateinit var title: String
    lateinit var productCodes: List<String>
    var lastModified: Long? = null
    var icon: Icon? = null

    internal fun build(): UpsertedIntellijWorkspace = UpsertedIntellijWorkspace(path, title, productCodes, lastModified, icon)
  }
}

fun UpsertedIntellijWorkspace(block: UpsertedIntellijWorkspace.Builder.() -> Unit): UpsertedIntellijWorkspace =
  UpsertedIntellijWorkspace.Builder().apply(block).build()

/** The whole current list of IntelliJ workspaces; the daemon answers with their ids, in order. */
@Serializable
data class IntellijWorkspacesBatchUpsertRequest(@SerialName("workspaces") val workspaces: List<UpsertedIntellijWorkspace>) {
  class Builder {
    lateinit var workspaces: List<UpsertedIntellijWorkspace>

    internal fun build(): IntellijWorkspacesBatchUpsertRequest = IntellijWorkspacesBatchUpsertRequest(workspaces)
  }
}

fun IntellijWorkspacesBatchUpsertRequest(block: IntellijWorkspacesBatchUpsertRequest.Builder.() -> Unit): IntellijWorkspacesBatchUpsertRequest =
  IntellijWorkspacesBatchUpsertRequest.Builder().apply(block).build()

/** The workspace ids of a batch upsert, in the order of the request's workspaces. */
@Serializable
data class IntellijWorkspacesBatchUpsertResponse(@SerialName("ids") val ids: List<String>)

/** An installed IntelliJ-based tool as an open method: its name, its launcher and its product code. */
@Serializable
data class IntellijOpenMethodUpsertRequest(
  @SerialName("toolName") val toolName: String,
  @SerialName("toolPath") val toolPath: String,
  @SerialName("productCode") val productCode: String,
) {
  class Builder {
    lateinit var toolName: String
    lateinit var toolPath: String
    lateinit var productCode: String

    internal fun build(): IntellijOpenMethodUpsertRequest = IntellijOpenMethodUpsertRequest(toolName, toolPath, productCode)
  }
}

fun IntellijOpenMethodUpsertRequest(block: IntellijOpenMethodUpsertRequest.Builder.() -> Unit): IntellijOpenMethodUpsertRequest =
  IntellijOpenMethodUpsertRequest.Builder().apply(block).build()

/** The id the daemon gave the open method. */
@Serializable
data class IntellijOpenMethodUpsertResponse(@SerialName("id") val id: String)
