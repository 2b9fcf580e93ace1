/*
 * Derives stable, name-based UUIDs for feed entities by hashing a kind label plus identifying
 * strings, so equal inputs always map to the same UUID.
 */
package com.jetbrains.toolbox.tools

import java.security.MessageDigest

import kotlin.uuid.Uuid

/**
 * Joins the parts with a single space, hashes them with SHA-256 and keeps the first 16 bytes.
 */
internal fun feedUuid(vararg parts: String): Uuid = MessageDigest.getInstance("SHA-256")
    .digest(parts.joinToString(" ").encodeToByteArray()).copyOf(16)
    .also {
        // Sets the version nibble to 5 and the variant bits to the RFC 4122 variant.
        it[6] = ((it[6].toInt() and 0x0F) or 0x50).toByte()
        it[8] = ((it[8].toInt() and 0x3F) or 0x80).toByte()
    }.let(Uuid::fromByteArray)

internal fun feedPublicationUuid(toolId: String, qualityName: String): Uuid =
    feedUuid("publication", toolId, qualityName)

internal fun feedStreamUuid(toolId: String, quality: String, majorVersion: String): Uuid =
    feedUuid("stream", toolId, quality, majorVersion)

internal fun feedReleaseUuid(toolId: String, buildNumber: String): Uuid =
    feedUuid("release", toolId, buildNumber)

internal fun feedDepotUuid(downloadUrl: String): Uuid =
    feedUuid("depot", downloadUrl)

internal fun feedDepotVersionUuid(downloadUrl: String): Uuid =
    feedUuid("depot-version", downloadUrl)

internal fun feedManifestUuid(toolId: String, buildNumber: String): Uuid =
    feedUuid("manifest", toolId, buildNumber)
