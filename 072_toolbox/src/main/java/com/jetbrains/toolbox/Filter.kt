/*
 * Base for name-based filters: each subclass supplies accepts, and the three filter helpers apply
 * it to the name of each channel, artifact or release, returning a new list in the original order.
 */
package com.jetbrains.toolbox

abstract class Filter {
	abstract fun accepts(name: String): Boolean

	private fun acceptsChannel(channel: ChannelInfo2) = accepts(channel.name)

	private fun acceptsArtifact(artifact: DownloadArtifact) = accepts(artifact.name)

	private fun acceptsRelease(release: ReleaseInfo2) = accepts(release.name)

	fun filterArtifacts(artifacts: List<DownloadArtifact>): List<DownloadArtifact> = artifacts.filter(::acceptsArtifact)

	fun filterReleases(releases: List<ReleaseInfo2>): List<ReleaseInfo2> = releases.filter(::acceptsRelease)

	fun filterChannels(channels: List<ChannelInfo2>): List<ChannelInfo2> = channels.filter(::acceptsChannel)
}
