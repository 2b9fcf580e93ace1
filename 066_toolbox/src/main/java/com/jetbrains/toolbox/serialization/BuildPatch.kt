/*
 * Models one build-to-build patch with its files, changelog and checksum, and offers a validity
 * check, its size for Artifact and an ordering by source build, then by target build.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import com.jetbrains.toolbox.auth.TokenPair
import kotlin.b.pM

@Gq
data class BuildPatch(
    @Gp("application_id")
    val applicationId :String,
    @Gp("from_build")
    val fromBuild : String,
    @Gp("to_build")
    val toBuild : String,
    val channel : OperatingSystem,
    val name : String,
    override val title: String,
    val size: Long,
    override val files: List<BuildFile>,
    override val changelog: TokenPair? = null,
    val tags: List<String> = pM.a(),
    val checksum: Checksum? = null
) : Comparable<BuildPatch>, Artifact {

  val isValid
      get() = applicationId != "" && fromBuild != "" && toBuild != ""

  override fun getSizeBytes() = size

  override fun compareTo(other: BuildPatch): Int{
      // Only exactly equal fromBuild text falls through to comparing toBuild versions; otherwise
      // the source builds alone decide the order.
      return if (fromBuild == other.fromBuild) {
          Version(toBuild).compareTo(Version(other.toBuild))
      } else Version(fromBuild).compareTo(Version(other.fromBuild))
  }
}
