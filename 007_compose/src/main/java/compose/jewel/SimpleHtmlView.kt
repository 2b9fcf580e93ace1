/*
 * Renders an HTML fragment as Compose UI. SimpleHtmlView parses it with Jsoup, writes a hover
 * color and a running id onto selected elements, and hands the body's child nodes to Container.
 * Container splits them into block and inline runs, dispatching block elements by tag name and
 * passing inline runs to Content. Content flattens nodes into one AnnotatedString through
 * recursive processNodes, which pushes style spans and string annotations, while images load
 * asynchronously into a shared inline-content map. Pointer handlers read annotations under the
 * cursor from the last text layout to open links, set the window cursor and recolor the hovered
 * link.
 */
package compose.jewel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalExternalResourceLoader
import com.jetbrains.toolbox.ui.LocalOsIntegration
import java.awt.Cursor
import org.jetbrains.crystal.ExternalLinkIcon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jetbrains.crystal.LINK_HOVER_COLOR
import kotlinx.coroutines.launch

// Packed string table: each chunk is preceded by its length
private val strings: Array<String> = run {
    // The size 66 bounds how many chunks all packed sources together may yield, since each decoded
    // chunk takes the next slot.
    val table = arrayOfNulls<String>(66)
    var count = 0
    // Each triple gives a packed source, the length of its first chunk, and the seed for
    // decodeTableChars; the second source's chunks continue at the index where the first stopped.
    for ((packed, firstLength, seed) in listOf(Triple("", 4, 113), Triple("", 21, 82))) {
        // Starting at -1 lets the increment land on index 0 for the first chunk; for later chunks
        // the same increment skips the length character read at the end of the previous pass.
        var position = -1
        var chunkLength = firstLength
        while (true) {
            position++
            table[count++] = decodeTableChars(seed, prepareTableChars(packed.substring(position, position + chunkLength)))
            // Trace with first length 4: characters 0..3 are decoded, position becomes 4, the
            // character at 4 gives the next length L, and the next pass decodes 5..4+L.
            position += chunkLength
            // The loop stops once a chunk ends at or past the source's end, so no trailing length
            // character is read.
            if (position >= packed.length) break
            chunkLength = packed[position].code
        }
    }
    // The unchecked cast relies on the loop having filled every slot that is later read.
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

/**
 * Every match of this pattern is removed from text-node text in processNodes, before the
 * leading-whitespace rule applies.
 */
private val whitespaces = Regex(strings[52])

/**
 * Hovering reads an annotation with this tag to set hoveredLinkId, so link hovering depends on
 * processNodes recording link ids under the same tag.
 */
private val linkIdTag: String = decodeTagChars(17, prepareTagChars(""))

@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
    val loader = LocalExternalResourceLoader.current
    // Keyed on Unit, the loader session opens on first composition and ends only when the view
    // leaves composition, not when html changes.
    DisposableEffect(Unit) {
        loader.startSession()
        onDispose {
            loader.endSession()
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        // Parsing is not remembered, so it runs again on every recomposition of this Column.
        val document = Jsoup.parseBodyFragment(html)
        val body = document.body()

        val loaderCssObfuscated = strings[22]

        val elements = body.getElementsByTag("")
        // The color is stored as a decimal ARGB int, e.g. opaque red 0xFFFF0000 becomes "-65536",
        // which processNodes parses back with toInt for the hovered link.
        val color = LINK_HOVER_COLOR.current.toArgb().toString()
        // Every matching element gets the hover color and a 1-based id
        elements.onEachIndexed { index, it ->
            it.attr(loaderCssObfuscated, color)

            // Ids run "1", "2", "3" for three matches; processNodes compares them with
            // hoveredLinkId to choose the hover color.
            it.attr(strings[44], "${index + 1}")
        }

        // The body's children are passed, not the body, so top-level text nodes are rendered too.
        Container(body.childNodes())
    }
}

@Composable
private fun ColumnScope.Container(nodes: List<Node>, modifier: Modifier = Modifier) {
    // Read once here and passed to every text child of this container.
    val bodyTextStyle = MaterialTheme.typography.body1
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Groups keep document order; nodes of a block group render one by one, while an inline
        // group renders as a single Content so adjacent text and inline elements flow together.
        groupInlineElements(nodes).forEach {
            if (it.isBlock) {
                it.nodes.forEach { itIt ->
                    when (itIt) {
                        is TextNode -> Content(listOf(itIt), bodyTextStyle)
                        is Element -> when (itIt.tagName()) {
                            // The six header tags map to levels 1 to 6 with the matching h1 to h6
                            // typography.
                            strings[3] -> Elements.Header(1, itIt.childNodes(), MaterialTheme.typography.h1)
                            strings[62] -> Elements.Header(2, itIt.childNodes(), MaterialTheme.typography.h2)
                            strings[47] -> Elements.Header(3, itIt.childNodes(), MaterialTheme.typography.h3)
                            strings[21] -> Elements.Header(4, itIt.childNodes(), MaterialTheme.typography.h4)
                            strings[15] -> Elements.Header(5, itIt.childNodes(), MaterialTheme.typography.h5)
                            strings[51] -> Elements.Header(6, itIt.childNodes(), MaterialTheme.typography.h6)
                            "" -> Elements.Paragraph(itIt.childNodes(), bodyTextStyle)
                            // These two tags nest as containers with half a unit of vertical
                            // padding.
                            strings[55], strings[13] -> Container(itIt.childNodes(), Modifier.padding(vertical = 0.5.unit))
                            strings[24] -> Container(itIt.childNodes())
                            strings[26] -> Content(itIt.childNodes(), bodyTextStyle)
                            strings[63] -> Elements.Li(itIt.childNodes(), bodyTextStyle)
                            strings[37] -> Elements.Img(itIt)
                            else -> if (itIt.isBlock) Container(itIt.childNodes()) else Content(listOf(itIt), bodyTextStyle)
                        }
                    }
                }
            } else {
                // The whole inline run becomes one BasicText.
                Content(it.nodes, bodyTextStyle)
            }
        }
    }
}

/**
 * Non-elements such as text nodes count as inline; for elements Jsoup's tag definition decides.
 */
private fun Node.isBlock() = (this as? Element)?.isBlock ?: false

// Consecutive nodes with the same block/inline kind share one group
private fun groupInlineElements(init: List<Node>): List<NodeGroup> {
    // Each step removes the last group and adds it back, so it stays at the end; e.g. [text, div,
    // p, span] gives [inline:[text], block:[div, p], inline:[span]]; empty input gives an empty
    // list.
    val grouped = mutableListOf<NodeGroup>()
    init.forEach {
        val last = grouped.removeLastOrNull()
        if (last == null) {
            grouped.add(NodeGroup(it.isBlock(), mutableListOf(it)))
        } else {
            if (last.isBlock != it.isBlock()) {
                grouped.add(last)
                grouped.add(NodeGroup(it.isBlock(), mutableListOf(it)))
            } else {
                last.nodes.add(it)
                grouped.add(last)
            }
        }
    }
    return grouped
}

@Composable
private fun ExternalIconContent() {
    // A 1dp top offset and a quarter-unit gap separate the icon from the link text.
    Row(modifier = Modifier.padding(top = Dp(1f)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(0.25.unit))
        ExternalLinkIcon()
    }
}

@Composable
private fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier) {
    // Nothing is emitted for an empty list or a lone blank text node, so whitespace between blocks
    // creates no empty text.
    if (nodes.isEmpty()) return
    if (nodes.size == 1) {
        val singleNode = nodes.first()
        if (singleNode is TextNode) {
            if (singleNode.text().isNullOrBlank()) return
        }
    }
    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    val scope = rememberCoroutineScope()
    // The icon follows body1 size: with 14sp, size is 16 and line height 18, so each placeholder
    // is 18sp wide and 16sp tall.
    val externalIconSize = MaterialTheme.typography.body1.fontSize.value + 2f
    val externalIconLineHeight = externalIconSize + 2f
    val externalIconSizeSp = externalIconSize.sp
    val externalIconLineHeightSp = externalIconLineHeight.sp
    val contentStyle = MaterialTheme.typography.body1
    // Remembered without keys, so the two icon entries keep colors captured at first composition;
    // images added later mutate this state map and trigger recomposition.
    val inlineContent = remember {
        val externalIconIdleKey = strings[36]
        val externalIconHoverKey = strings[35]
        mutableStateMapOf<String, InlineTextContent>(
            externalIconIdleKey to InlineTextContent(
                Placeholder(externalIconLineHeightSp, externalIconSizeSp, PlaceholderVerticalAlign.Center)
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides MaterialTheme.colors.secondary,
                    LocalTextStyle provides contentStyle,
                ) {
                    ExternalIconContent()
                }
            },
            externalIconHoverKey to InlineTextContent(
                Placeholder(externalIconLineHeightSp, externalIconSizeSp, PlaceholderVerticalAlign.Center)
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides LINK_HOVER_COLOR.current,
                    LocalTextStyle provides contentStyle,
                ) {
                    ExternalIconContent()
                }
            }
        )
    }

    // Changing this rebuilds the string so the hovered link takes the hover color and icon.
    var hoveredLinkId by remember { mutableStateOf<String?>(null) }

    var cursor by remember { mutableStateOf(PointerIconDefaults.Default) }
    // The annotated string is rebuilt on every composition from the current nodes and hover state.
    val builder = AnnotatedString.Builder()
    processNodes(builder, nodes, MaterialTheme.typography, MaterialTheme.colors, addInlineImage = { url, width, height ->
        if (!inlineContent.containsKey(url)) {
            scope.launch {
                val array = resourceLoader.load(url)
                val image = Image.makeFromEncoded(array)
                val aspectRatio = image.width / image.height.toFloat()
                // An explicit width wins, else height times aspect ratio, else natural width; e.g.
                // an 800x400 image without sizes has ratio 2, width 800 capped to 392, height 196.
                var intrinsicWidth: Int = width ?: height?.let { (it * aspectRatio).toInt() } ?: image.width
                intrinsicWidth = intrinsicWidth.coerceAtMost(392)
                val intrinsicHeight = intrinsicWidth / aspectRatio
                // Density converts dp to sp because Placeholder takes text units.
                with(density) {
                    val placeholder = Placeholder(
                        intrinsicWidth.dp.toSp(),
                        Dp(intrinsicHeight).toSp(),
                        PlaceholderVerticalAlign.TextCenter
                    )
                    // Writing to the state map recomposes Content, and the callback then returns
                    // the URL as key.
                    inlineContent[url] = InlineTextContent(placeholder) {
                        androidx.compose.foundation.Image(bitmap = image.toComposeImageBitmap(), contentDescription = null)
                    }
                }
            }
            return@processNodes strings[7]
        }
        url
    }, hoveredLinkId = hoveredLinkId)
    val text = builder.toAnnotatedString()
    val linkHandler = LocalOsIntegration.current
    val window = LocalApplicationWindow.current

    // Filled by onTextLayout; lookups return null before the first layout.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    BasicText(
        text = text,
        style = style.copy(color = LocalContentColor.current),
        modifier = modifier
            .pointerInput(text) {
                detectTapGestures { offset: Offset ->
                    val clickedLinkAnnotation = getLinkAnnotationAtOffset(layoutResult, text, offset)
                    clickedLinkAnnotation?.let {
                        // The href annotation's value under the tap goes to the OS integration
                        // handler.
                        linkHandler.handle(it.item)
                    }
                }
            }
            .pointerMoveFilter(
                onMove = {
                    // Determine if the position is over a link
                    val cursor = if (getLinkAnnotationAtOffset(layoutResult, text, it) != null) {
                        // The id annotation at the same position marks which link is hovered,
                        // recomposing with its hover color.
                        val hoveredLinkIdAnnotation = getAnnotationAtOffset(layoutResult, text, it, linkIdTag)
                        hoveredLinkId = hoveredLinkIdAnnotation?.item
                        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    } else {
                        hoveredLinkId = null
                        Cursor.getDefaultCursor()
                    }
                    window.window?.let {
                        // The AWT cursor is set only when it differs, avoiding a redundant update
                        // on every move.
                        if (it.cursor != cursor) {
                            it.cursor = cursor
                        }
                    }
                    false // Not consumed
                },

                onExit = {
                    hoveredLinkId = null
                    window.window?.cursor = Cursor.getDefaultCursor()
                    false // Not consumed
                }
            ),
        onTextLayout = { layoutResult.value = it },
        inlineContent = inlineContent
    )
}

/**
 * Appends the text of nodes to builder, recursing into children; every pushed style or annotation
 * is popped after its children.
 */
private fun processNodes(
    builder: AnnotatedString.Builder, nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    addInlineImage: (url: String, width: Int?, height: Int?) -> String,
    hoveredLinkId: String? = null
) {
    // Tracks the previous sibling for the leading-whitespace rule.
    var previousNode: Node? = null
    nodes.forEach { node ->
        if (node is TextNode) {
            // Leading whitespace is kept only after a node that neither ends with a space nor is a strings[60] element
            val cleanedText = node.text()
                .replace(whitespaces, "")
                .let {
                    if (previousNode != null) {
                        val previousText = (previousNode as? TextNode)?.text()
                        if (previousText?.endsWith(' ') != true) {
                            val previousElement = previousNode as? Element
                            if (previousElement?.tagName() != strings[60]) {
                                return@let it
                            }
                        }
                    }
                    // E.g. a text node following "foo " loses its leading spaces, so the words are
                    // not separated twice.
                    it.trimStart()
                }
            // Blank results add nothing.
            if (!cleanedText.isBlank()) builder.append(cleanedText)
        }
        if (node is Element) {
            when (node.tagName()) {
                "", strings[19] -> {
                    // Italic covers all children appended by the recursive call; pop ends it.
                    builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
                    builder.pop()
                }

                strings[58], "" -> {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
                    builder.pop()
                }

                // This tag adds a line break.
                strings[54] -> builder.append("\n")
                "" -> {
                    // href and id come from the attributes SimpleHtmlView and the HTML supplied;
                    // the hover color is read back from the attribute written there.
                    val href = node.attr(strings[23])
                    val id = node.attr(strings[41])
                    val isHovered = id == hoveredLinkId
                    val color =
                        if (isHovered) Color(node.attr(strings[25]).toInt()) else colors.secondary
                    builder.pushStyle(SpanStyle(color))
                    val hrefAnnotation = strings[0]
                    // Two annotations cover the link text and its icon: one for the tap target,
                    // one for the link id used by hovering.
                    builder.pushStringAnnotation(hrefAnnotation, href)
                    val urlAnnotationId = strings[39]
                    builder.pushStringAnnotation(urlAnnotationId, id)
                    processNodes(builder, node.childNodes(), typography, colors, addInlineImage, hoveredLinkId = null)
                    val externalIconId = if (isHovered) strings[64] else strings[49]
                    // The icon is appended inside the link spans, so tapping or hovering it counts
                    // as the link.
                    builder.appendInlineContent(externalIconId)
                    // Three pops undo the id annotation, the href annotation and the color span,
                    // in that order.
                    builder.pop()
                    builder.pop()
                    builder.pop()
                }

                strings[11] -> {
                    // Non-numeric width or height attributes become null; the callback returns the
                    // inline-content key to use.
                    val source = addInlineImage(node.attr(strings[34]), node.attr(strings[8]).toIntOrNull(), node.attr(strings[40]).toIntOrNull())
                    // An empty alt attribute falls back to strings[32].
                    val alt = node.attr(strings[43]).ifEmpty { strings[32] }
                    builder.appendInlineContent(source, alt)
                }

                else -> processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
            }
        }
        // Updated for text and element nodes alike.
        previousNode = node
    }
}

private fun getLinkAnnotationAtOffset(
    layout: State<TextLayoutResult?>,
    text: AnnotatedString,
    offset: Offset,
): AnnotatedString.Range<String>? {
    // Links are found by the annotation tag strings[33].
    return getAnnotationAtOffset(layout, text, offset, strings[33])
}

private fun getAnnotationAtOffset(
    layout: State<TextLayoutResult?>,
    text: AnnotatedString,
    offset: Offset,
    annotationTag: String
): AnnotatedString.Range<String>? {
    val result = layout.value ?: return null
    // The nearest character offset is used; start equal to end returns annotations covering that
    // single offset, and the first with the requested tag wins.
    val textOffset = result.getOffsetForPosition(position = offset)
    return text.getStringAnnotations(start = textOffset, end = textOffset).firstOrNull { it.tag == annotationTag }
}

/**
 * Only arrays shorter than 2 get their first character XORed with 0x63; longer ones are returned
 * unchanged.
 */
private fun prepareTableChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
    }
    return chars
}

/**
 * Each character is XORed with seed XOR a key that cycles every 7 positions; the result is
 * interned so equal strings share one instance.
 */
private fun decodeTableChars(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val key = when (index % 7) {
            0 -> 46
            1 -> 110
            2 -> 85
            3 -> 62
            4 -> 45
            5 -> 127
            else -> 99
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}

/**
 * Same scheme as prepareTableChars with another constant; in this file it is used only for
 * linkIdTag.
 */
private fun prepareTagChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

/**
 * Same scheme as decodeTableChars with a different 7-key cycle.
 */
private fun decodeTagChars(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val key = when (index % 7) {
            0 -> 122
            1 -> 116
            2 -> 88
            3 -> 81
            4 -> 9
            5 -> 45
            else -> 16
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
