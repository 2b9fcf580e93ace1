// Stand-in for the usage-statistics library's bucketing: puts a device id into one of 256 buckets.
package com.jetbrains.fus.reporting.model

import java.security.MessageDigest

/** A bucket in 0..255 that depends on [userId] alone, so one device always falls in the same one. */
fun userIdToBucket(userId: String): Int {
  val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
  return digest[0].toInt() and 0xFF
}
