package com.jetbrains.toolbox.desktop.clipboard

import com.jetbrains.toolbox.desktop.image.ImageBitmap
import com.jetbrains.toolbox.desktop.image.toAwtImage
import com.jetbrains.toolbox.desktop.image.toImageBitmap
import java.awt.GraphicsEnvironment
import java.awt.HeadlessException
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.Charset
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.Logger

private const val BUSY_CLIPBOARD_ATTEMPTS = 3

/**
 * With 3 attempts there are at most two waits between them, so a busy clipboard is given about 100
 * ms in total.
 */
private val BUSY_CLIPBOARD_RETRY_DELAY = 50.milliseconds

// The mapping from Clipboard Attachments to Java data flavors
private val flavorMappings: List<FlavorMapping<*>> = listOf(
    FlavorMapping(
        type = AttachmentTypes.Text.PLAIN,
        flavor = DataFlavor.stringFlavor,
        alsoAccepts = setOf("text/plain"),
        toAwtData = { it },
        fromAwtData = DataFlavor::readText,
    ),
    FlavorMapping(
        type = AttachmentTypes.Text.HTML,
        flavor = DataFlavor.allHtmlFlavor,
        alsoAccepts = setOf("text/html"),
        toAwtData = { it },
        fromAwtData = DataFlavor::readText,
    ),
    FlavorMapping(
        type = AttachmentTypes.Text.URI,
        flavor = DataFlavor("text/uri-list;class=java.lang.String", "URI List"),
        alsoAccepts = setOf("text/uri-list"),
        toAwtData = { it },
        fromAwtData = DataFlavor::readText,
    ),
    FlavorMapping(
        type = AttachmentTypes.Image.IMAGE,
        flavor = DataFlavor.imageFlavor,
        alsoAccepts = setOf("image/png", "image/jpeg"),
        toAwtData = ImageBitmap::toAwtImage,
        fromAwtData = { _, data -> (data as? Image)?.toImageBitmap() },
    ),
    FlavorMapping(
        type = AttachmentTypes.Application.FILES,
        flavor = DataFlavor.javaFileListFlavor,
        toAwtData = { paths -> paths.map(Path::toFile) },
        fromAwtData = { _, data -> (data as? List<*>)?.mapNotNull { (it as? File)?.toOkioPath() } }
    )
)

/** Logs the absence of a system clipboard, with tailored messages for display-less processes. */
internal fun logMissingClipboard(attempt: String) {
    // A missing clipboard is expected when headless, so it is logged only at debug level.
    if (GraphicsEnvironment.isHeadless()) {
        Logger.debug { "Headless JVM has no clipboard, $attempt" }
    } else {
        Logger.warn { "No system clipboard available, $attempt" }
    }
}

/** Clipboards lock themselves while another application reads or writes, so a write may get dropped transiently. */
internal suspend fun Clipboard.setContentsRetrying(contents: Transferable) {
    retryingWhileBusy("Clipboard stayed unavailable for $BUSY_CLIPBOARD_ATTEMPTS attempts, dropping the content") {
        // A null owner means no lost-ownership callback is registered.
        setContents(contents, null)
    }
}

/** A clipboard locked by another application is transient, so a read gets retried rather than reported as failed. */
internal suspend fun Clipboard.getContentRetrying(): ClipboardContent? =
    retryingWhileBusy("Clipboard stayed unavailable for $BUSY_CLIPBOARD_ATTEMPTS attempts, reading nothing") {
        getContents(null)?.toClipboardContent()
    }

/**
 * Only IllegalStateException is retried, which AWT throws while another application holds the
 * clipboard. A null result returns at once and is not retried. Any other exception reaches the
 * caller.
 */
private suspend fun <T> retryingWhileBusy(giveUpMessage: String, operation: () -> T?): T? {
    repeat(BUSY_CLIPBOARD_ATTEMPTS) { attempt ->
        try {
            // This returns from retryingWhileBusy itself, since repeat is inline, so a success
            // ends the loop.
            return operation()
        } catch (e: IllegalStateException) {
            // The last failure logs and gives up without a further delay.
            if (attempt == BUSY_CLIPBOARD_ATTEMPTS - 1) {
                Logger.warn(e, giveUpMessage)
                return null
            }

            Logger.debug(e, "Clipboard is unavailable, trying again in $BUSY_CLIPBOARD_RETRY_DELAY")
            delay(BUSY_CLIPBOARD_RETRY_DELAY)
        }
    }
    // Every pass through the loop either returns or delays, so this is reached only when the
    // attempt count is zero or less.
    return null
}

/** The JVM's clipboard, or `null` on a display-less process where AWT has none. */
internal fun systemClipboard(): Clipboard? =
    try {
        Toolkit.getDefaultToolkit().systemClipboard
    } catch (e: HeadlessException) {
        Logger.debug(e, "AWT has no system clipboard for this JVM")
        null
    }

/** The mapping for the attachment type, or `null` if no mapping handles it. */
internal fun flavorMappingFor(type: AttachmentType<*>): FlavorMapping<*>? =
    flavorMappings.firstOrNull { it.type == type }

/**
 * Readers and streams are closed after reading. Any other representation yields null.
 */
internal fun DataFlavor.readText(data: Any): String? =
    when (data) {
        is String -> data
        is Reader -> data.use(Reader::readText)
        is InputStream -> data.use { InputStreamReader(it, textCharset()).readText() }
        else -> null
    }

/**
 * The charset a raw text stream is written in, taken from the flavor's `charset` parameter. UTF-8 when the flavor
 * names no charset or one the JVM does not know.
 */
private fun DataFlavor.textCharset(): Charset {
    val name = getParameter("charset") ?: return Charsets.UTF_8
    return try {
        // An unknown or malformed name throws a subclass of IllegalArgumentException.
        Charset.forName(name)
    } catch (e: IllegalArgumentException) {
        // Read an unknown charset as UTF-8 and log the name so a wrong decode is findable.
        Logger.debug(e, "Unknown charset $name on $this, reading as UTF-8")
        Charsets.UTF_8
    }
}

/**
 * The type/subtype of the MIME type without its parameters or Java's class parameter, lowercased. Gives `text/html`
 * rather than `text/html;charset=unicode;class=java.lang.String` or `application/x-java-file-list;class=java.util.List`.
 */
internal fun DataFlavor.mimeTypeWithoutParameters(): String = "$primaryType/$subType".lowercase()

private fun Transferable.toClipboardContent(): ClipboardContent? {
    // When several flavors yield the same attachment type, associateBy keeps the last one.
    val attachments = transferDataFlavors.mapNotNull { flavor ->
        val mapping = flavorMappings.firstOrNull { it.accepts(flavor) }
        if (mapping == null) {
            Logger.debug { "No attachment type reads $flavor" }
            null
        } else {
            try {
                // Any failure, such as an unsupported flavor or an I/O error, drops only this
                // flavor and not the others.
                mapping.fromAwt(flavor, getTransferData(flavor))
            } catch (t: Throwable) {
                // Supposedly getTransferData can throw!
                Logger.debug(t, "Failed to read $flavor off the clipboard")
                null
            }
        }
    }.associateBy { it.type }

    // An empty result becomes null, so callers never see content with no attachments.
    return if (attachments.isNotEmpty()) ClipboardContentImpl(attachments) else null
}
