/*
 * Renders an HTML fragment as Compose UI. Jsoup parses the fragment, and every link is stamped
 * with a sequential id and a hover colour. Container then splits sibling nodes into runs of block
 * and inline nodes. Block elements are dispatched by tag to Elements composables or back to
 * Container. Inline runs go to Content, which flattens them through processNodes into one
 * AnnotatedString carrying link annotations, an external-link icon and images that load
 * asynchronously into a shared SnapshotStateMap. Pointer hover in Content sets the hovered link
 * id, which restyles that link on the next composition, and a tap opens the href under the
 * pointer.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Colors
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.monospaceFontFamily
import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * A loader that returns an empty array makes loadInlineImage stop before decoding, so no map entry
 * is ever added for an image.
 */
val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> = compositionLocalOf {
    // Without a provided loader no external resource is loaded
    ExternalResourceLoader { ByteArray(0) }
}

/**
 * The HTML is parsed inside the composition without remember, so each recomposition parses it
 * again and stamps the attributes again.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        val document = Jsoup.parseBodyFragment(html).body()

        // getElementsByTag searches at any depth, so links nested inside paragraphs, lists or divs
        // are stamped too.
        val links = document.getElementsByTag("a")
        // reused multiple times
        val hoverColor = CrystalPalette.Blues.secondaryAccentHover.current.toArgb().toString()
        for ((index, link) in links.withIndex()) {
            link.attr("data-hover-color", hoverColor)
            // Ids are 1-based in document order, so three links get "1", "2" and "3". processNodes
            // compares these strings with the hovered id.
            link.attr("data-id", (index + 1).toString())
        }

        Container(document.childNodes())
    }
}

/**
 * Consecutive inline nodes are rendered together as one Content, so text and inline tags flow as a
 * single paragraph. Block nodes get one composable each. bodyTextStyle reaches only paragraphs,
 * list items, spans, text and unknown inline nodes. Headers use the matching typography style, and
 * the nested Container calls for lists and divs fall back to the default body1.
 */
@Composable
internal fun Container(
    nodes: List<Node>,
    modifier: Modifier = Modifier,
    bodyTextStyle: TextStyle = MaterialTheme.typography.body1
) {
    val monospaceTextStyle = MaterialTheme.typography.body1.copy(fontFamily = monospaceFontFamily)
    Column(modifier = modifier) {
        for (nodeGroup in groupInlineElements(nodes)) {
            if (nodeGroup.isBlock) {
                for (node in nodeGroup.nodes) {
                    if (node is TextNode) {
                        Content(listOf(node), bodyTextStyle)
                    } else if (node is Element) {
                        when (node.tagName()) {
                            "p" -> {
                                Elements.Paragraph(node.childNodes(), bodyTextStyle)
                            }

                            "h1" -> {
                                Elements.Header(1, node.childNodes(), MaterialTheme.typography.h1)
                            }

                            "h2" -> {
                                Elements.Header(2, node.childNodes(), MaterialTheme.typography.h2)
                            }

                            "h3" -> {
                                Elements.Header(3, node.childNodes(), MaterialTheme.typography.h3)
                            }

                            "h4" -> {
                                Elements.Header(4, node.childNodes(), MaterialTheme.typography.h4)
                            }

                            "h5" -> {
                                Elements.Header(5, node.childNodes(), MaterialTheme.typography.h5)
                            }

                            "h6" -> {
                                Elements.Header(6, node.childNodes(), MaterialTheme.typography.h6)
                            }

                            "li" -> {
                                Elements.Li(node.childNodes(), bodyTextStyle)
                            }

                            "ol", "ul" -> {
                                // The list element itself draws nothing but vertical padding. Its
                                // children come back through this same dispatch, so each li goes
                                // to Elements.Li.
                                Container(
                                    node.childNodes(),
                                    Modifier.padding(vertical = 0.5.unit)
                                )
                            }

                            "div" -> {
                                Container(node.childNodes())
                            }

                            "img" -> {
                                Elements.Img(node)
                            }

                            "pre" -> {
                                // replaceWhitespace = false makes processNodes use the raw
                                // wholeText, so indentation and line breaks inside pre survive.
                                Content(
                                    node.childNodes(), monospaceTextStyle, replaceWhitespace = false
                                )
                            }

                            "code" -> {
                                Content(node.childNodes(), monospaceTextStyle)
                            }

                            "span" -> {
                                Content(node.childNodes(), bodyTextStyle)
                            }

                            else -> {
                                // Unknown block tags are unwrapped and their children laid out as
                                // a nested Container. Anything else is drawn as a single inline
                                // text.
                                if (node.isBlock) {
                                    Container(node.childNodes())
                                } else {
                                    Content(listOf(node), bodyTextStyle)
                                }
                            }
                        }
                    }
                }
            } else {
                Content(
                    nodeGroup.nodes,
                    bodyTextStyle
                )
            }
        }
    }
}

/**
 * A lone blank text node returns early. Whitespace between two block tags, such as "\n  " between
 * two p elements, forms its own inline group and would otherwise produce an empty BasicText.
 */
@Composable
internal fun Content(
    nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier, replaceWhitespace: Boolean = true
) {
    if (nodes.isEmpty()) {
        return
    }

    if (nodes.size == 1) {
        val node = nodes.first()
        if (node is TextNode) {
            if (node.text().isBlank()) return
        }
    }

    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    // The window width is passed to loadInlineImage as the maximum width used when sizing images.
    val applicationWidth = LocalWindowDescriptor.current.size.width.value.toInt()

    val scope = rememberCoroutineScope()
    // The icon is sized from body1: for 16sp text it is 18sp high and 20sp wide.
    val inlineIconHeight = (MaterialTheme.typography.body1.fontSize.value + 2f).sp
    val inlineIconWidth = (inlineIconHeight.value + 2f).sp
    val inlineIconAlign = PlaceholderVerticalAlign.Center
    val inlineIconTextStyle = MaterialTheme.typography.body1
    // The map is remembered without keys, so the icon placeholder sizes are fixed at the first
    // composition. Image entries are added later under their src. Because it is a
    // SnapshotStateMap, each added image recomposes the BasicText that reads it.
    val initialInlineContentMap = remember {
        mutableStateMapOf(
            INLINE_EXTERNAL_ICON to InlineTextContent(
                Placeholder(inlineIconWidth, inlineIconHeight, inlineIconAlign)
            ) {
                WithContentColor(
                    CrystalPalette.Blues.secondaryAccent, LocalTextStyle provides inlineIconTextStyle
                ) {
                    ExternalIconContent()
                }
            },
            INLINE_EXTERNAL_ICON_HOVERED to InlineTextContent(
                Placeholder(inlineIconWidth, inlineIconHeight, inlineIconAlign)
            ) {
                WithContentColor(
                    CrystalPalette.Blues.secondaryAccentHover, LocalTextStyle provides inlineIconTextStyle
                ) {
                    ExternalIconContent()
                }
            }
        )
    }
    val inlineContentMap = initialInlineContentMap

    // Changing this state rebuilds the annotated string, because processNodes picks the hover
    // colour and the hovered icon for the link whose data-id matches.
    var hoveredLinkId by remember { mutableStateOf<String?>(null) }
    var cursor by remember { mutableStateOf(PointerIcon.Default) }
    // The string is rebuilt on every composition. The image callback returns the src to use as the
    // inline content id and starts a load only when the map has no entry for it.
    val text = buildAnnotatedString {
        processNodes(this,
            nodes,
            MaterialTheme.typography,
            MaterialTheme.colors,
            applicationWidth,
            { img, width ->
                loadInlineImage(
                    inlineContentMap, scope, resourceLoader, density, img, width
                )
            },
            hoveredLinkId = hoveredLinkId,
            replaceWhitespace = replaceWhitespace)
    }

    if (text.isNotBlank()) {
        val uriHandler = LocalUriHandler.current
        // The layout is captured in onTextLayout. Until the first layout it is null, so taps and
        // hovers before then find no annotation.
        var clickableLayout: TextLayoutResult? by remember { mutableStateOf(null) }
        val textStyle = style.copy(color = LocalContentColor.current)
        BasicText(
            text = text,
            modifier = modifier.pointerHoverIcon(cursor).pointerInput(text) {
                detectTapGestures { pos ->
                    clickableLayout?.let { layoutResult ->
                        val linkUrl = getAnnotationAtOffset(text, layoutResult, pos)
                        if (linkUrl != null) {
                            uriHandler.openUri(linkUrl.item)
                        }
                    }
                }
            }.hoverable(onMove = { pos ->
                val linkId = clickableLayout?.let { layoutResult ->
                    getAnnotationAtOffset(text, layoutResult, pos, "linkId")
                }
                if (linkId == null) {
                    hoveredLinkId = null
                    cursor = PointerIcon.Default
                } else {
                    hoveredLinkId = linkId.item
                    cursor = PointerIcon.Hand
                }
            }, onExit = { hoveredLinkId = null }),
            style = textStyle,
            onTextLayout = { layoutResult -> clickableLayout = layoutResult },
            inlineContent = inlineContentMap
        )
    }
}

@Composable
internal fun ExternalIconContent() {
    // The quarter-unit spacer separates the icon from the link text, and the 1dp top padding
    // nudges it down within the centred placeholder.
    Row(
        modifier = Modifier.padding(top = 1.dp)
    ) {
        Spacer(modifier = Modifier.width(0.25.unit))
        ExternalLinkIcon()
    }
}

/**
 * These keys are shared between Content's inline content map and processNodes, which appends one
 * or the other depending on hover.
 */
private const val INLINE_EXTERNAL_ICON = "external-link"
private const val INLINE_EXTERNAL_ICON_HOVERED = "external-link-hovered"

/**
 * The pointer position is mapped to a character offset, then the first annotation at that offset
 * with the requested tag is taken. Links carry both a "link" and a "linkId" annotation over the
 * same range, so the tag filter picks between them.
 */
private fun getAnnotationAtOffset(
    annotatedString: AnnotatedString, layoutResult: TextLayoutResult, pos: Offset, tag: String = "link"
): AnnotatedString.Range<String>? {
    val offset = layoutResult.getOffsetForPosition(pos)

    val annotations = annotatedString.getStringAnnotations(offset, offset)
    return annotations.firstOrNull { it.tag == tag }
}

/**
 * A run of consecutive nodes that are all block elements, or all inline.
 */
private class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>)

/**
 * Each step pops the last group. If its block-ness differs from the node's, the group is pushed
 * back and a new group is started; otherwise the node is appended and the group pushed back. For
 * example, [text, b, p, p, text] becomes inline(text, b), block(p, p), inline(text). Empty input
 * gives an empty list.
 */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> {
    return nodes.fold(mutableListOf<NodeGroup>()) { acc, node ->
        when (val nodeGroup = acc.removeLastOrNull()) {
            null -> acc.add(NodeGroup(node.isBlock(), mutableListOf(node)))
            else -> when (nodeGroup.isBlock xor node.isBlock()) {
                true -> {
                    acc.add(nodeGroup)
                    acc.add(NodeGroup(node.isBlock(), mutableListOf(node)))
                }

                else -> {
                    nodeGroup.nodes.add(node)
                    acc.add(nodeGroup)
                }
            }
        }
        acc
    }
}

/**
 * Text, comment and other non-element nodes count as inline, so they always fall into inline runs.
 */
private fun Node.isBlock(): Boolean = when (this) {
    is Element -> this.isBlock

    else -> false
}

/**
 * Gives "[alt]", or "[src]" when alt is blank. For example, an img with alt="" and src="a.png"
 * gives "[a.png]". Any other node gives an empty string.
 */
internal val Node.imgAlt: String
    get() {
        return if (this is Element && this.tagName() == "img") {
            val alt = this.attr("alt")
            "[${alt.ifBlank { this.attr("src") }}]"
        } else {
            ""
        }
    }

/**
 * The walk starts at the node itself, so an ol or ul returns itself. It goes up through the
 * parents and returns null once it passes the root without finding a list.
 */
internal fun Node.parentList(): Element? {
    var parent: Node = this
    while (true) {
        if (parent is Element && (parent.tagName() == "ol" || parent.tagName() == "ul")) {
            break
        }
        parent = parent.parent() ?: return null
    }
    return parent
}

/**
 * Matches runs of space, tab, CR and LF, which are each collapsed to a single space.
 */
private val wss = Regex("[ \\t\\r\\n]+")
/**
 * Walks nodes recursively, appending text and pushing styles and annotations that are popped after
 * the children, so every push is balanced. When whitespace is collapsed, leading whitespace is
 * trimmed for the first node of each list, after text ending in a space, and after a br. For
 * example, "a " followed by " b" yields "a b". lastNode only covers the current list, so text
 * following a closing inline tag is not trimmed.
 */
private fun processNodes(
    builder: AnnotatedString.Builder,
    nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    appWindowWidth: Int,
    addInlineImage: (Node, Int) -> String,
    hoveredLinkId: String? = null,
    replaceWhitespace: Boolean = true
) {
    var lastNode: Node? = null
    for (node in nodes) {
        if (node is TextNode) {
            val nodeText = if (replaceWhitespace) {
                when (lastNode) {
                    // Each recursive call starts with lastNode null, so whitespace at the start of
                    // a tag's content is trimmed as well.
                    null -> wss.replace(node.text(), " ").trimStart()
                    else -> when {
                        (lastNode is TextNode) && (lastNode.text().endsWith(' ')) -> wss.replace(
                            node.text(), " "
                        ).trimStart()

                        (lastNode is Element) && (lastNode.tagName() == "br") -> wss.replace(
                            node.text(), " "
                        ).trimStart()

                        else -> wss.replace(node.text(), " ")
                    }
                }
            } else {
                node.wholeText
            }

            // Empty text is never appended; a lone separating space is.
            if (nodeText.isNotEmpty()) {
                builder.append(nodeText)
            }
        } else if (node is Element) {
            when (node.tagName()) {
                "strong", "b" -> {
                    builder.pushStyle(
                        SpanStyle(fontWeight = FontWeight.Bold)
                    )
                    // Recursive calls pass hoveredLinkId and replaceWhitespace on, so nested
                    // content keeps the hover state and the whitespace handling.
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace
                    )
                    builder.pop()
                }

                "i", "em" -> {
                    builder.pushStyle(
                        SpanStyle(fontStyle = FontStyle.Italic)
                    )
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace
                    )
                    builder.pop()
                }

                "a" -> {
                    // The colour style and both annotations cover the link text and its icon, so
                    // hovering or tapping the icon counts as the link. The three pops at the end
                    // undo them in reverse order.
                    val nodeHref = node.attr("href")
                    val nodeId = node.attr("data-id")
                    val isCurrentLinkHovered = nodeId == hoveredLinkId
                    val hoverColor = node.attr("data-hover-color")
                    builder.pushStyle(
                        SpanStyle(
                            color = if (isCurrentLinkHovered) Color(hoverColor.toInt()) else colors.secondary
                        )
                    )
                    builder.pushStringAnnotation("link", nodeHref)
                    builder.pushStringAnnotation("linkId", nodeId)
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace
                    )
                    builder.appendInlineContent(
                        if (isCurrentLinkHovered) INLINE_EXTERNAL_ICON_HOVERED else INLINE_EXTERNAL_ICON
                    )
                    builder.pop()
                    builder.pop()
                    builder.pop()
                }

                "br" -> {
                    // Text that follows a br has its leading whitespace trimmed, so the new line
                    // does not start with a space.
                    builder.append("\n")
                }

                "img" -> {
                    // The returned id is the img src. imgAlt is passed as the alternate text of
                    // the inline content.
                    val txtId = addInlineImage(node, appWindowWidth)
                    builder.appendInlineContent(txtId, node.imgAlt)
                }

                "code" -> {
                    builder.pushStyle(SpanStyle(fontFamily = monospaceFontFamily))
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace
                    )
                    builder.pop()
                }

                else -> {
                    // Unhandled elements are unwrapped: their children are appended in place with
                    // no added style.
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace
                    )
                }
            }
        }
        lastNode = node
    }
}

/**
 * Returns the src at once as the inline content id. The image is decoded in a coroutine and
 * published by putting an entry into the map. Empty bytes or an IllegalArgumentException from
 * decoding end the coroutine without an entry.
 */
private fun loadInlineImage(
    inlineContentMap: SnapshotStateMap<String, InlineTextContent>,
    scope: CoroutineScope,
    resourceLoader: ExternalResourceLoader,
    density: Density,
    img: Node,
    maxWidth: Int
): String {
    val id = img.attr("src")
    if (!inlineContentMap.containsKey(id)) {
        scope.launch {
            val bytes = resourceLoader.load(id)
            if (bytes.isEmpty()) return@launch

            val image = try {
                Image.makeFromEncoded(bytes)
            } catch (e: IllegalArgumentException) {
                return@launch
            }
            val aspectRatio = image.width.toFloat() / image.height.toFloat()
            val widthAttribute = img.attr("width").toIntOrNull()
            val heightAttribute = img.attr("height").toIntOrNull()
            // The width attribute wins. Otherwise the height attribute is scaled by the aspect
            // ratio, and otherwise the intrinsic width is used. For a 400×200 image with
            // height="50", the aspect is 2 and the width is 100. The height attribute is ignored
            // once a width exists, so width="300" height="50" gives 300×150.
            val imgWidth = widthAttribute ?: heightAttribute?.let { (it * aspectRatio).toInt() } ?: image.width

            // The pixel count is used as dp and capped 64 below the window width. In an 800-wide
            // window the cap is 736, and the height follows from the aspect ratio.
            val width = imgWidth.coerceAtMost(maxWidth - 64).toFloat().dp
            val height = (width.value / aspectRatio).dp
            // Placeholder takes text units, so the dp size is converted to sp through the captured
            // density. TextBottom aligns the image's bottom with the text line.
            inlineContentMap[id] = InlineTextContent(
                Placeholder(
                    with(density) { width.toSp() },
                    with(density) { height.toSp() },
                    PlaceholderVerticalAlign.TextBottom
                )
            ) { alt ->
                InlineImageLambda(id, density, image, width, height, bytes)(alt)
            }
        }
    }
    return id
}
