/*
 * Extension helpers and comparators for RemoteFeedItem: a validity check that logs failures,
 * derived display strings and step lists, JSON encoding, identity by tool id and build, and three
 * sort orders. The orders are by version, by quality with a version tie-break, and by name with a
 * version tie-break.
 */
@file:JvmName("RemoteFeedItemKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.orMax
import com.jetbrains.toolbox.feed.qualityOrder

import java.util.Comparator

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

import org.tinylog.kotlin.Logger

// Higher major version first, then higher build first
val compareRemoteFeedItemByVersion = Comparator<RemoteFeedItem> { a, b ->
  val aMajor = a.majorVersion.orMax()
  val bMajor = b.majorVersion.orMax()
  if (aMajor == bMajor) b.build.compareTo(a.build)
  else bMajor.compareTo(aMajor)
}

val RemoteFeedItem.versionAndBuild: String
  get() = "$version (${build})"

fun RemoteFeedItem.isValid(): Boolean {
  // Validity depends only on the package; a failure is logged with the tool id and version and
  // returned as false, not thrown.
  val result = `package`.isValid()
  if (!result) {
    Logger.error("Feed Item is INVALID: $toolId $version")
  }
  return result
}

val RemoteFeedItem.supersededTypes: List<ApplicationType>
  get() = supersedes.map { it.id }

val RemoteFeedItem.presentableFullNameAndVersion: String
  get() = if (version.isEmpty()) name else "$name $version"

val RemoteFeedItem.postInstallSteps: List<AdditionalInstallStep>
  get() = afterInstall?.steps ?: emptyList()

val RemoteFeedItem.beforeUninstallSteps: List<AdditionalInstallStep>
  get() = beforeUninstall?.steps ?: emptyList()

fun RemoteFeedItem.versionOrder() = majorVersion.orMax().order

/**
 * The cast requires the serializer to produce a JSON object; any other element type throws
 * ClassCastException.
 */
fun RemoteFeedItem.toJson(): JsonObject = jsonx.encodeToJsonElement(this) as JsonObject

/**
 * Version, name and quality are ignored; only tool id and build decide equality.
 */
fun RemoteFeedItem.isEqualByID(item: RemoteFeedItem) = toolId == item.toolId && build == item.build

// Higher quality order first; ties fall back to the reversed version ordering
val compareRemoteFeedItemByQualityAndVersion = Comparator<RemoteFeedItem> { a, b ->
  val aQuality = a.qualityOrder()
  val bQuality = b.qualityOrder()
  // Arguments are passed as (b, a), so within one quality the lower major comes first, then the
  // lower build: with equal majors, build 1 sorts before build 2.
  if (aQuality == bQuality) compareRemoteFeedItemByVersion.compare(b, a)
  else bQuality.compareTo(aQuality)
}

val compareRemoteFeedItemByNameAndVersion = Comparator<RemoteFeedItem> { a, b ->
  val byName = a.name.compareTo(b.name)
  // Names use String.compareTo, which is case-sensitive. Only equal names reach the version
  // tie-break, which repeats compareRemoteFeedItemByVersion with higher majors and builds first.
  if (byName != 0) return@Comparator byName
  val aMajor = a.majorVersion.orMax()
  val bMajor = b.majorVersion.orMax()
  if (aMajor == bMajor) b.build.compareTo(a.build)
  else bMajor.compareTo(aMajor)
}
