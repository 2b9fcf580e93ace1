package com.jetbrains.toolbox.diskUsage

import org.jetbrains.annotations.VisibleForTesting

/**
 * The ordered set of thresholds for the disk usage warning feature, expressed in bytes.
 *
 * The auto-selected default is limited to the larger presets ([AUTO_DEFAULT_PRESETS_BYTES]).
 */
val DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES: List<Long> =
  listOf(
    3L shl 30, // 3 GB
    5L shl 30, // 5 GB
    10L shl 30, // 10 GB
    15L shl 30, // 15 GB
    25L shl 30, // 25 GB
    50L shl 30, // 50 GB
    100L shl 30, // 100 GB
  )

// Only the larger presets are eligible for auto-selection.
private val AUTO_DEFAULT_PRESETS_BYTES: List<Long> =
  DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES.filter { it >= (10L shl 30) }

/**
 * Picks a default disk-usage warning threshold scaled to the size of the volume holding the
 * cache location, then snapped to the nearest entry in [AUTO_DEFAULT_PRESETS_BYTES].
 *
 * The volume is found by walking up from the cache location until an existing ancestor is
 * found, then querying [java.nio.file.FileStore] for that volume's total capacity.
 *
 * Scaling: 2 % of total capacity, snapped to the nearest preset in the auto-default subset.
 *
 * Worked examples:
 *  * 256 GB cache volume  → 2 % ≈  5.12 GB → snaps to 10 GB
 *  * 500 GB cache volume  → 2 % ≈ 10.24 GB → snaps to 10 GB
 *  * 2 TB  cache volume  → 2 % ≈ 40.96 GB → snaps to 50 GB
 *
 * Falls back to 15 GB if the cache volume can't be determined.
 */
fun computeDefaultDiskUsageThresholdBytes(cacheLocation: java.nio.file.Path): Long {
  // Any failure or a non-positive capacity returns 15 GB here and skips the 2 % scaling.
  val totalBytes =
    diskSpaceFor(cacheLocation) { it.totalSpace } ?: return 15L shl 30
  return snapDiskUsageThresholdForDiskSize(totalBytes)
}

/** The snapping rule for a given cache-volume total size (bytes). */
@VisibleForTesting
fun snapDiskUsageThresholdForDiskSize(totalDiskSpaceBytes: Long): Long {
  // The scaling is done in Double. 1 TiB (1L shl 40) gives about 21.99 GiB, which snaps to 25 GB.
  val targetBytes = (totalDiskSpaceBytes.toDouble() * 0.02).toLong()
  // The preset list is never empty, so minBy cannot throw. When two presets are equally close, the
  // first (smaller) one wins.
  return AUTO_DEFAULT_PRESETS_BYTES.minBy { kotlin.math.abs(it - targetBytes) }
}

/**
 * Returns the [selector]'s value for the volume that contains [cacheLocation], by walking
 * up the path until an existing ancestor is found and querying its `FileStore`. Returns
 * `null` on any failure or if the value is not positive.
 */
internal fun diskSpaceFor(
  cacheLocation: java.nio.file.Path,
  selector: (java.nio.file.FileStore) -> Long,
): Long? =
  runCatching {
    // The walk ends after the root, because the root's parent is null.
    val walkUp = generateSequence(cacheLocation) { it.parent }
    // Because runCatching is inline, this return exits diskSpaceFor itself with null.
    val existing = walkUp.firstOrNull { java.nio.file.Files.exists(it) } ?: return null
    val store = java.nio.file.Files.getFileStore(existing)
    val value = selector(store)
    // A capacity of zero or less is treated as unknown.
    if (value > 0) value else null
  }.getOrNull()
