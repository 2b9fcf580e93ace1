/*
 * Converts between the app's model types and the DTOs of the agent network API, in both
 * directions. Most conversions copy fields one by one or map enum values by name. Outgoing builds,
 * descriptions and what's-new data hand their text and images to a mapper and carry only the ids
 * it returns. Incoming DTOs resolve those ids against a RemoteDataSnapshot. The multipart helper
 * at the end turns a flow of blob messages into a blocking InputStream: a launched collector
 * decodes parts into a channel while the caller's block reads from it on the IO dispatcher.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AirStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJAppModeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusProjectDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.gateway.UnattendedHostStatus
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.tools.model.WhatsNew
import java.io.InputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Callers reach these extension members only with DtoMappers in scope, by importing them from the
 * object or by calling inside with(DtoMappers).
 */
object DtoMappers {
    // Channel id conversions between local and remote representations
    fun RemoteChannelId.toLocal(): ChannelId = ChannelId(value)
    fun ChannelId.toRemote(): RemoteChannelId = RemoteChannelId(value)


    /**
     * Copies each of the ten fields unchanged; toDto below is its exact mirror, so a field added
     * to one status type has to be added to both functions.
     */
    fun UnattendedHostStatusDto.toUnattendedHostStatus(): UnattendedHostStatus {
        return UnattendedHostStatus(
            appPid = this.appPid,
            appVersion = this.appVersion,
            runtimeVersion = this.runtimeVersion,
            unattendedMode = this.unattendedMode,
            backendUnresponsive = this.backendUnresponsive,
            modalDialogIsOpened = this.modalDialogIsOpened,
            idePath = this.idePath,
            joinLink = this.joinLink,
            httpLink = this.httpLink,
            gatewayLink = this.gatewayLink
        )
    }

    fun UnattendedHostStatus.toDto(): UnattendedHostStatusDto {
        return UnattendedHostStatusDto(
            appPid = this.appPid,
            appVersion = this.appVersion,
            runtimeVersion = this.runtimeVersion,
            unattendedMode = this.unattendedMode,
            backendUnresponsive = this.backendUnresponsive,
            modalDialogIsOpened = this.modalDialogIsOpened,
            idePath = this.idePath,
            joinLink = this.joinLink,
            httpLink = this.httpLink,
            gatewayLink = this.gatewayLink
        )
    }

    // AirStatus → AirStatusDto
    fun AirStatus.toDto(): AirStatusDto =
        AirStatusDto(
            workspaceId = this.workspaceId,
            link = this.link,
            error = this.error,
            users = this.users.map {
                // Users are copied in list order, and an empty user list gives an empty list.
                AirStatusDto.UserInfoDto(
                    name = it.name,
                    firstSeenUTC = it.firstSeenUTC,
                    lastSeenUTC = it.lastSeenUTC,
                    gone = it.gone
                )
            }
        )

    // IntelliJStatusJson → IntelliJStatusJsonDto
    fun IntelliJStatusJson.toDto(): IntelliJStatusJsonDto =
        IntelliJStatusJsonDto(
            appMode = this.appMode.toDto(),
            joinLink = this.joinLink,
            isUserPresent = this.isUserPresent,
            secondSinceLastUserActivity = this.secondSinceLastUserActivity,
            isBackgroundTaskRunning = this.isBackgroundTaskRunning,
            isModalDialogOpen = this.isModalDialogOpen,
            isUiThreadResponsive = this.isUiThreadResponsive,
            pid = this.pid,
            openProjects = this.openProjects.map {
                // Each open project keeps only its name and path.
                IntelliJStatusProjectDto(
                    name = it.name,
                    path = it.path
                )
            }
        )

    // IntelliJAppMode → IntelliJAppModeDto
    private fun IntelliJStatusJson.IntelliJAppMode.toDto(): IntelliJAppModeDto =
        when (this) {
            // The when is exhaustive with no else branch, so a new app mode will not compile until
            // it gets a mapping here.
            IntelliJStatusJson.IntelliJAppMode.Default -> IntelliJAppModeDto.Default
            IntelliJStatusJson.IntelliJAppMode.RemoteDev -> IntelliJAppModeDto.RemoteDev
        }

    // AvailableToolBuild → AvailableToolBuildDto
    fun <M> AvailableToolBuild.toDto(mapper: M) where M : TextMapper, M : ImageMapper =
        AvailableToolBuildDto(
            buildNumber = buildNumber,
            toolId = toolId,
            toolName = toolName,
            versionName = versionName,
            displayName = displayName,
            released = released,
            licenseAgreement = licenseAgreement?.let {
                // The license HTML itself is not sent; it is registered with the mapper, and only
                // the returned text id goes into the DTO. The icon is handled the same way as an
                // image id, which is why the mapper must implement both interfaces.
                AvailableToolBuildDto.LicenseAgreement(
                    fullHtml = mapper.add(it.fullHtml),
                    required = it.required
                )
            },
            whatsNew = whatsNew?.toDto(mapper),
            icon = icon?.let { mapper.add(it) },
            downloadSize = downloadSize
        )

    /**
     * Reverses the build mapping by resolving the text and image ids through the snapshot. An icon
     * that resolves to nothing, or that toImageId cannot cache, leaves the icon null.
     */
    fun AvailableToolBuildDto.toAvailableToolBuild(snapshot: RemoteDataSnapshot): AvailableToolBuild =
        AvailableToolBuild(
            buildNumber = this.buildNumber,
            toolId = this.toolId,
            toolName = this.toolName,
            versionName = this.versionName,
            displayName = this.displayName,
            released = this.released,
            licenseAgreement = this.licenseAgreement?.let {
                // Missing license text becomes an empty string rather than dropping the agreement,
                // so the required flag still reaches the model.
                LicenseAgreement(
                    fullHtml = snapshot.get(it.fullHtml) ?: "",
                    required = it.required
                )
            },
            whatsNew = this.whatsNew?.toWhatsNew(snapshot),
            icon = snapshot.get(this.icon)?.toImageId(),
            downloadSize = this.downloadSize
        )


    // AvailableToolDescription → AvailableToolDescriptionDto
    fun <M> AvailableToolDescription.toDto(mapper: M) where M : TextMapper, M : ImageMapper =
        AvailableToolDescriptionDto(
            description = mapper.add(description),
            homeUrl = homeUrl,
            additionalLinks = additionalLinks,
            stableVersion = AvailableToolDescriptionDto.StableVersion(
                name = stableVersion.name,
                latestBuild = stableVersion.latestBuild,
                downloadSize = stableVersion.downloadSize
            ),
            icon = icon?.let { mapper.add(it) }
        )

    /**
     * As with the license text, a description id that the snapshot does not resolve yields an
     * empty description. The stable version is copied field by field.
     */
    fun AvailableToolDescriptionDto.toAvailableToolDescription(snapshot: RemoteDataSnapshot): AvailableToolDescription =
        AvailableToolDescription(
            description = snapshot.get(description) ?: "",
            homeUrl = homeUrl,
            additionalLinks = additionalLinks,
            stableVersion = AvailableToolDescription.StableVersion(
                name = stableVersion.name,
                latestBuild = stableVersion.latestBuild,
                downloadSize = stableVersion.downloadSize
            ),
            icon = snapshot.get(icon)?.toImageId()
        )


    /**
     * A null fullHtml stays null and is never registered. Only text is involved here, so a plain
     * TextMapper is enough.
     */
    fun WhatsNew.toDto(textMapper: TextMapper): WhatsNewDto = WhatsNewDto(
        fullHtml = fullHtml?.let { textMapper.add(it) },
        link = link
    )


    /**
     * Unlike the license and description text, unresolved what's-new HTML stays null instead of
     * falling back to an empty string.
     */
    fun WhatsNewDto.toWhatsNew(snapshot: RemoteDataSnapshot): WhatsNew = WhatsNew(
        fullHtml = snapshot.get(fullHtml),
        link = link
    )

    /**
     * Each freshness value maps to the value of the same name; until is passed through untouched.
     */
    fun FreshnessPeriod.toDto(): FreshnessPeriodDto =
        FreshnessPeriodDto(
            freshness = when (freshness) {
                Freshness.Unseen -> FreshnessDto.Unseen
                Freshness.Revealed -> FreshnessDto.Revealed
                Freshness.Explored -> FreshnessDto.Explored
                Freshness.Installed -> FreshnessDto.Installed
            },
            until = until
        )

    /**
     * The branch order differs from toDto, but both whens are exhaustive, so every value still
     * maps by name.
     */
    fun FreshnessPeriodDto.toFreshnessPeriod(): FreshnessPeriod {
        val model = when (this.freshness) {
            FreshnessDto.Unseen -> Freshness.Unseen
            FreshnessDto.Explored -> Freshness.Explored
            FreshnessDto.Installed -> Freshness.Installed
            FreshnessDto.Revealed -> Freshness.Revealed
        }
        return FreshnessPeriod(model, until)
    }

    /**
     * Name-for-name mapping of all four statuses; keep it paired with toChangeOptionsStatus below.
     */
    fun ChangeOptions.Status.toChangeOptionsStatusDto(): ChangeOptionsStatusDto = when (this) {
        ChangeOptions.Status.Ok -> ChangeOptionsStatusDto.Ok
        ChangeOptions.Status.Postponed -> ChangeOptionsStatusDto.Postponed
        ChangeOptions.Status.DirectoryIsNotWritable -> ChangeOptionsStatusDto.DirectoryIsNotWritable
        ChangeOptions.Status.DirectoryWritabilityUnverified -> ChangeOptionsStatusDto.DirectoryWritabilityUnverified
    }


    fun ChangeOptionsStatusDto.toChangeOptionsStatus(): ChangeOptions.Status = when (this) {
        ChangeOptionsStatusDto.Ok -> ChangeOptions.Status.Ok
        ChangeOptionsStatusDto.Postponed -> ChangeOptions.Status.Postponed
        ChangeOptionsStatusDto.DirectoryIsNotWritable -> ChangeOptions.Status.DirectoryIsNotWritable
        ChangeOptionsStatusDto.DirectoryWritabilityUnverified -> ChangeOptions.Status.DirectoryWritabilityUnverified
    }


    /**
     * WillSucceed carries no reason. Both failure variants convert their localizable reason
     * through the i18n toDto.
     */
    fun PreInstallCheckResult.toPreInstallCheckResultDto(): PreInstallCheckResultDto = when (this) {
        is PreInstallCheckResult.WillSucceed -> PreInstallCheckResultDto.WillSucceedDto
        is PreInstallCheckResult.MayFail -> PreInstallCheckResultDto.MayFailDto(
            reason = this.reason.toDto()
        )

        is PreInstallCheckResult.WillFail -> PreInstallCheckResultDto.WillFailDto(
            reason = this.reason.toDto()
        )
    }

    /**
     * Inverse of the mapping above: reasons come back through toLocalizableString.
     */
    fun PreInstallCheckResultDto.toPreInstallCheckResult(): PreInstallCheckResult = when (this) {
        is PreInstallCheckResultDto.WillSucceedDto -> PreInstallCheckResult.WillSucceed
        is PreInstallCheckResultDto.MayFailDto ->
            PreInstallCheckResult.MayFail(this.reason.toLocalizableString())

        is PreInstallCheckResultDto.WillFailDto ->
            PreInstallCheckResult.WillFail(this.reason.toLocalizableString())
    }


    /**
     * Implementations take an image and return the id that the DTOs carry in its place.
     */
    interface ImageMapper {
        fun add(imageId: ImageId): DataIdDto.ImageIdDto
    }

    /**
     * Implementations take text and return the id that the DTOs carry in its place.
     */
    interface TextMapper {
        fun add(text: String): DataIdDto.TextIdDto
    }

    /**
     * A remote image as image data; null when its mime type is no image type this app draws.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun toImageData(blob: BlobDto): ImageData? =
        ImageType.entries.firstOrNull { it.mediaType.presentation() == blob.mimeType }?.let { ImageData(Base64.decode(blob.base64Content), it) }

    // A fetched remote image goes into the image cache; its id is what the models hold.
    fun ImageData.toImageId(): ImageId? = ImageManager.INSTANCE?.cacheImage(DataUri.from(type.mediaType.presentation(), content))

    /**
     * Buffer size for the stream handed to the block; the buffer pulls bytes from the
     * channel-backed stream in reads of up to this many bytes.
     */
    private const val BUFFER_SIZE = 4096

    /**
     * The flow is collected twice, once to find BeginDto and again in the consumer, so it must
     * support being collected more than once.
     */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun Flow<MultipartBlobDto>.withMimeAndInputStream(block: (mimeType: String, contentLength: Long?, inputStream: InputStream) -> Unit) {
        // coroutineScope returns only after the launched consumer has finished, which is why that
        // consumer is cancelled at the end.
        coroutineScope {
            // Suspends until the first BeginDto arrives; if the flow ends without one, first
            // throws NoSuchElementException and the block never runs.
            val begin = this@withMimeAndInputStream.filterIsInstance<MultipartBlobDto.BeginDto>().first()
            // A rendezvous channel: each send waits until the reader takes the chunk, so at most
            // one decoded chunk is held outside the stream's current buffer.
            val channel = Channel<ByteArray>()
            // Runs alongside the block; it is the only writer to the channel.
            val consumerJob = launch {
                try {
                    // This collection starts over from the beginning, skips BeginDto and stops at
                    // the first EndDto. flowOn moves the upstream work onto the IO dispatcher.
                    this@withMimeAndInputStream
                        .takeWhile { it !is MultipartBlobDto.EndDto }
                        .flowOn(Dispatchers.IO)
                        .collect {
                            when (it) {
                                is MultipartBlobDto.BeginDto -> Unit

                                is MultipartBlobDto.PartDto ->
                                    channel.send(Base64.decode(it.base64Content))

                                is MultipartBlobDto.ErrorDto ->
                                    channel.close(RuntimeException("multipart blob read failed due to: ${it.reason}"))

                                is MultipartBlobDto.EndDto -> channel.close()
                            }
                        }
                    // Normal completion closes the channel without a cause, so the reader sees end
                    // of stream after the last chunk.
                    channel.close()
                } catch (e: Throwable) {
                    // Any failure, including a Base64 decode error or the cancellation at the end,
                    // becomes the channel's close cause and is rethrown to the reader.
                    channel.close(e)
                }
            }
            // Blocking view of the received chunks; a close with a cause is rethrown to the reader
            val inputStream = object : InputStream() {
                // Starts empty, so the first read pulls a chunk from the channel.
                private var chunk = ByteArray(0)
                private var position = 0

                // While the current chunk is used up, blocks for the next one, so empty chunks are
                // skipped. For example, with one chunk of 3 bytes followed by a plain close, read
                // returns those 3 bytes and then -1.
                override fun read(): Int {
                    while (position >= chunk.size) {
                        // runBlocking parks the reading thread. This works because the block runs
                        // on the IO dispatcher, away from the consumer's dispatcher.
                        val result = runBlocking { channel.receiveCatching() }
                        if (result.isClosed) {
                            result.exceptionOrNull()?.let { throw it }
                            return -1
                        }
                        // The result is not closed here, so getOrThrow yields the chunk.
                        chunk = result.getOrThrow()
                        position = 0
                    }
                    // The mask turns the signed byte into 0..255; a byte of -1 returns 255, so it
                    // cannot be mistaken for end of stream.
                    return chunk[position++].toInt() and 0xFF
                }
            }
            // The block reads blocking, so it runs off this scope's dispatcher to let the consumer keep sending
            withContext(Dispatchers.IO) {
                // The content type and total size come from the first BeginDto; the size may be
                // null.
                block(begin.contentType, begin.totalSize, inputStream.buffered(BUFFER_SIZE))
            }
            // If the block stops reading early, the consumer would stay suspended in send and keep
            // coroutineScope from returning; cancelling it ends the collection.
            consumerJob.cancel()
        }
    }

}
