package com.jetbrains.toolbox.desktop.clipboard

import java.awt.datatransfer.DataFlavor

/**
 * How one [Attachment] gets onto the system clipboard and comes back off of it.
 *
 * [flavor] is the AWT flavor the value goes out under.
 */
internal class FlavorMapping<T : Any>(
  val type: AttachmentType<T>,
  val flavor: DataFlavor,
  private val alsoAccepts: Set<String> = emptySet(),
  private val toAwtData: (value: T) -> Any?,
  private val fromAwtData: (flavor: DataFlavor, data: Any) -> T?,
) {
  /**
   * Whether [candidate] is handled by this mapping: either it equals [flavor], or its MIME
   * type without parameters is one of those accepted explicitly.
   */
  fun accepts(candidate: DataFlavor): Boolean =
    candidate == flavor || candidate.mimeTypeWithoutParameters() in alsoAccepts

  /**
   * The cast in type.value is unchecked, so only pass attachments whose type matches this
   * mapping's type.
   */
  fun toAwt(attachment: Attachment<*>): Any? = toAwtData(type.value(attachment))

  /** [data] arrived over [candidate]; null if that fails. */
  fun fromAwt(candidate: DataFlavor, data: Any): Attachment<T>? =
    fromAwtData(candidate, data)?.let { Attachment(type, it) }
}
