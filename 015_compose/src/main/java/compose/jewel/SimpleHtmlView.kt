/*
 * Renders an HTML fragment as Compose UI. Jsoup parses the body, its child nodes are split into
 * runs of block and inline nodes, and block elements are mapped to headers, paragraphs, list
 * items, images or nested columns, while inline runs are flattened into one AnnotatedString drawn
 * by BasicText. Tag and attribute names are compared against entries of a string table that is
 * built once, when the file loads, by XORing stored chunks with position-dependent masks. Inline
 * images load on a coroutine through the external resource loader, whose session SimpleHtmlView
 * opens and closes, and they appear once they are added to a state map. Links carry string
 * annotations, so a tap opens the URL through the OS integration and hovering switches the window
 * cursor.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.LocalExternalResourceLoader
import com.jetbrains.toolbox.ui.LocalOsIntegration
import java.awt.Cursor
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkijaImage
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Builds the 53-entry table that every lookup in this file indexes into, so the order of entries
 * must stay fixed. Each chunk starts one past the current position and runs for chunkLength
 * characters. The character right after a chunk gives the next chunk's length. When the first blob
 * is used up, the loop switches to the second blob with its own key and first length, and it stops
 * when that blob ends. The final cast relies on all 53 slots having been filled.
 */
@Suppress("UNCHECKED_CAST")
private val encodedStrings: Array<String> = run {
  val decoded = arrayOfNulls<String>(53)
  var count = 0
  var blob = ""
  var blobLength = blob.length
  var chunkLength = '\u0011'.toInt()
  var position = -1
  var key = 80
  var onSecondBlob = false
  while (true) {
    // Steps past the length character so the substring starts at the chunk's first character; on
    // the first pass it moves from -1 to 0.
    position++
    decoded[count++] = descrambleString(key, blob.substring(position, position + chunkLength).toScrambledChars())
    position += chunkLength
    if (position < blobLength) {
      // The character that follows a chunk is read as a number and becomes the length of the next
      // chunk.
      chunkLength = blob[position].toInt()
      continue
    }
    if (onSecondBlob) break
    // The table is stored in two blobs, each with its own key.
    onSecondBlob = true
    blob = ""
    blobLength = blob.length
    chunkLength = '!'.toInt()
    position = -1
    key = 35
  }
  decoded as Array<String>
}

/**
 * Copies the chunk into a mutable array. A chunk of exactly one character is first XORed with 0xf,
 * before descrambleString applies the key mask.
 */
private fun String.toScrambledChars(): CharArray {
  val chars = toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].toInt() xor 0xf).toChar()
  }
  return chars
}

/**
 * XORs each character with the key XOR a mask that is chosen by index mod 7, so the masks repeat
 * every seven characters. For example, with key 80, index 9 uses mask 90, and the character is
 * XORed with 10. The result is interned, so equal table entries share one instance.
 */
private fun descrambleString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 46
      1 -> 7
      2 -> 90
      3 -> 27
      4 -> 11
      5 -> 88
      else -> 15
    }
    chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

/** A composable for displaying simple HTML.  */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
  val loader = LocalExternalResourceLoader.current
  // Keyed on Unit, so the loader session lasts for as long as this composable is in composition,
  // even when html changes, and it ends on dispose.
  DisposableEffect(Unit) {
    loader.startSession()
    onDispose {
      loader.endSession()
    }
  }
  Column(
    modifier,
    Arrangement.Top,
    Alignment.Start
  ) {
    // The fragment is wrapped in a body, and the body's direct children become the top-level node
    // list; parsing repeats on each recomposition of this column.
    val body = Jsoup.parseBodyFragment(html).body()
    body.childNodes().let { Container(this, it) }
  }
}

/**
 * Lays out sibling nodes in a column. Consecutive inline nodes go to one Content call so their
 * text flows together, while each node of a block group is dispatched by tag name. Six tags become
 * Elements.Header with levels 1 to 6 and the matching typography. Other tags become a paragraph, a
 * list item, padded or unpadded nested containers, a single Content, or an image. In block groups,
 * nodes that are neither text nor elements are dropped.
 */
@Composable
internal fun Container(
  scope: ColumnScope,
  list: List<Node>,
  modifier: Modifier = Modifier
) =
  MaterialTheme.typography.body1.let { body1 ->
    Column(
      modifier,
      Arrangement.Top,
      Alignment.Start
    ) {
      groupInlineElements(list).forEach { group ->
        if (!group.isBlock) {
          Content(group.nodes, body1)
        } else {
          group.nodes.forEach { node ->
            when (node) {
              is TextNode ->
                Content(listOf(node), body1)
              is Element ->
                when (node.tagName()) {
                  encodedStrings[12] ->
                    Elements.Header(1, node.childNodes(), MaterialTheme.typography.h1)
                  encodedStrings[5] ->
                    Elements.Header(2, node.childNodes(), MaterialTheme.typography.h2)
                  encodedStrings[1] ->
                    Elements.Header(3, node.childNodes(), MaterialTheme.typography.h3)
                  encodedStrings[43] ->
                    Elements.Header(4, node.childNodes(), MaterialTheme.typography.h4)
                  encodedStrings[48] ->
                    Elements.Header(5, node.childNodes(), MaterialTheme.typography.h5)
                  encodedStrings[21] ->
                    Elements.Header(6, node.childNodes(), MaterialTheme.typography.h6)
                  "" ->
                    Elements.Paragraph(node.childNodes(), body1)
                  encodedStrings[31] ->
                    Elements.Li(node.childNodes(), body1)
                  encodedStrings[49] ->
                    Container(this, node.childNodes(),
                      Modifier.padding(vertical = 0.5.unit))
                  encodedStrings[28] ->
                    Container(this, node.childNodes(),
                      Modifier.padding(vertical = 0.5.unit))
                  encodedStrings[13] ->
                    Container(this, node.childNodes())
                  encodedStrings[23] ->
                    Content(node.childNodes(), body1)
                  encodedStrings[19] ->
                    Elements.Img(node)
                  else -> {
                    // A tag not matched above recurses as a container when Jsoup marks it as
                    // block, and is otherwise rendered as text.
                    if (node.isBlock) {
                      Container(this, node.childNodes(), Modifier)
                    } else {
                      Content(listOf(node), body1)
                    }
                  }
                }
              else -> {}
            }
          }
        }
      }
    }
  }

/**
 * Text nodes and all other non-element nodes count as inline.
 */
private fun Node.isBlock() = this is Element && isBlock

/**
 * Splits the nodes, in order, into maximal runs that share the same block-ness. For example,
 * [text, inline element, block element, block element, text] gives an inline group of two, a block
 * group of two and an inline group of one. Empty input gives no groups.
 */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> {
  val groups = mutableListOf<NodeGroup>()
  nodes.forEach { node ->
    if (groups.isEmpty()) {
      groups.add(
        NodeGroup(
          isBlock = node.isBlock(),
          nodes = mutableListOf(node)
        )
      )
      return@forEach
    }

    // The last group is popped and then pushed back in both branches, so it keeps its place; a new
    // group starts only when block-ness changes.
    val lastNodeGroup = groups.removeLast()
    if (lastNodeGroup.isBlock xor node.isBlock()) {
      groups.add(lastNodeGroup)
      groups.add(
        NodeGroup(
          isBlock = node.isBlock(),
          nodes = mutableListOf(node)
        )
      )
      return@forEach
    }

    lastNodeGroup.nodes.add(node)
    groups.add(lastNodeGroup)
  }

  return groups
}

/**
 * Flattens a run of inline nodes into one AnnotatedString and draws it with BasicText. Tap and
 * hover handlers find link annotations through the most recent text layout. Image placeholders
 * live in a remembered state map, so a finished load adds an entry and triggers recomposition with
 * the image.
 */
@Composable
internal fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier) {
  if (nodes.isEmpty()) return
  // A single blank text node renders nothing.
  if (
    nodes.size == 1 &&
    nodes.first() is TextNode &&
    (nodes.first() as TextNode).text().isNullOrBlank()
  ) {
    return
  }
  val density = LocalDensity.current
  val loader = LocalExternalResourceLoader.current
  val coroutineScope = rememberCoroutineScope()

  // The body1 font size plus 2, so 16.sp becomes 18.sp; the preset placeholder below is a further
  // 2 sp wider, giving 20.sp by 18.sp.
  val defaultInlineImageSize =
    with(MaterialTheme.typography.body1.fontSize) {
      value.plus(2f).sp
    }

  // Seeded with one placeholder under a fixed key. Because remember has no keys, entries added by
  // image loads persist across recompositions of this Content.
  val inlineContents = remember {
    mutableStateMapOf<String, InlineTextContent>(
      encodedStrings[30] to InlineTextContent(
        Placeholder(
          defaultInlineImageSize.value.plus(2f).sp,
          defaultInlineImageSize,
          PlaceholderVerticalAlign.TextCenter
        )
      ) { }
    )
  }
  val annotatedString =
    buildAnnotatedString {
      // The callback returns the inline content id for an image. It returns the URL itself once
      // the URL's entry exists, and otherwise a fixed table entry while the image is still
      // loading.
      processNodes(
        this,
        nodes,
        MaterialTheme.typography,
        MaterialTheme.colors
      ) { url,
          width,
          height ->
        if (!inlineContents.containsKey(url)) {
          // Runs in the composable's coroutine scope, which is cancelled when Content leaves
          // composition.
          coroutineScope.launch {
            val imageBytes = loader.load(url)
            val image = SkijaImage.makeFromEncoded(imageBytes)
            // For an 800x400 image the ratio is 2.0. The width comes from the width attribute,
            // else from height times ratio, else from the image's own width. With only height 100
            // the width is 200, which is then capped at 392 dp, and the height becomes width over
            // ratio, giving 200 dp by 100 dp.
            val ratio = image.width.toFloat() / image.height
            val imageWidth = width ?: (height?.times(ratio)?.toInt()) ?: image.width
            val maxWidthDp = imageWidth.coerceAtMost(392).dp
            val newImageHeight = maxWidthDp / ratio
            // The placeholder's dp sizes are converted to sp with the current density so that the
            // reserved space matches the drawn Image. Writing to the state map recomposes the
            // text, and the next build uses the URL as the id.
            inlineContents[url] =
              InlineTextContent(
                Placeholder(
                  with(density) { maxWidthDp.toSp() },
                  with(density) {
                    newImageHeight.toSp()
                  },
                  PlaceholderVerticalAlign.TextCenter
                ),
              ) {
                Image(
                    bitmap = image.toComposeImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(maxWidthDp, newImageHeight)
                )
              }
          }

          encodedStrings[40]
        } else url
      }
    }
  val osManager = LocalOsIntegration.current
  // Holds the latest layout so pointer handlers can map a position to a character offset; it is
  // null until the first layout.
  val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
  val window = LocalApplicationWindow.current
  BasicText(
    text = annotatedString,
    modifier =
    modifier
      .pointerInput(annotatedString) {
        detectTapGestures(onTap = { offset ->
          getLinkAnnotationAtOffset(layoutResult, annotatedString, offset)?.let {
            osManager.showUrl(it.item)
          }
        })
      }
      .pointerMoveFilter(
        onMove = { position ->
          val annotation =
            getLinkAnnotationAtOffset(layoutResult, annotatedString, position)

          // Indicate clickable state
          val cursor =
            if (annotation != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            else Cursor.getDefaultCursor()
          if (window.window?.cursor != cursor) {
            window.window?.cursor = cursor
          }
          false
        },
        onExit = {
          window.window?.cursor = Cursor.getDefaultCursor()
          false
        }
      ),
    style = style.copy(color = LocalContentColor.current),
    onTextLayout = { layoutResult.value = it },
    inlineContent = inlineContents
  )
}

/**
 * Appends the nodes' text to builder and recurses into element children. Every pushStyle or
 * pushStringAnnotation is popped after its children, so styles nest like the HTML. Each text node
 * has every match of whitespaces removed, and text that ends up blank is skipped.
 */
private fun processNodes(
  builder: AnnotatedString.Builder,
  nodes: List<Node>,
  typography: Typography,
  colors: Colors,
  addInlineImage: (String, Int?, Int?) -> String
) {
  var previousNode: Node? = null
  nodes.forEach { node ->
    when {
      node is TextNode -> {
        val text = node.text()
        var newString = text.replace(whitespaces, "")
        // Leading whitespace is trimmed at the start of the list, after a text node that ends in a
        // space, and after one specific element tag; in all other cases it is kept.
        if (previousNode != null) {
          if (previousNode is TextNode) {
            if ((previousNode as? TextNode)?.text()?.endsWith(' ') != true) {
              // Previous text doesn't end with a space: keep leading whitespace.
            } else {
              newString = newString.trimStart()
            }
          } else {
            if ((previousNode as? Element)?.tagName() != encodedStrings[50]) {
              // Any other previous node: keep leading whitespace.
            } else {
              newString = newString.trimStart()
            }
          }
        } else {
          newString = newString.trimStart()
        }
        if (newString.isNotBlank()) {
          builder.append(newString)
        }
      }

      node is Element -> {
        when (node.tagName()) {
          encodedStrings[39], "" -> {
            builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
            processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
            builder.pop()
          }

          encodedStrings[33], "" -> {
            builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
            builder.pop()
          }

          "" -> {
            builder.pushStyle(SpanStyle(color = colors.secondary))
            // Links get the secondary color and a string annotation holding one attribute's value.
            // After the children, an inline content marker is appended while the style is still
            // active. getLinkAnnotationAtOffset accepts only annotations whose tag equals a table
            // entry.
            builder.pushStringAnnotation(encodedStrings[15], node.attr(encodedStrings[17]))
            processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
            builder.appendInlineContent(encodedStrings[8])
            builder.pop()
            builder.pop()
          }

          encodedStrings[52] -> builder.append("\n")

          encodedStrings[9] -> {
            // The attribute values are passed as the callback's url, width and height. Missing or
            // non-numeric sizes become null through toIntOrNull.
            val id = addInlineImage(
              node.attr(encodedStrings[44]),
              node.attr(encodedStrings[6]).toIntOrNull(),
              node.attr(encodedStrings[4]).toIntOrNull()
            )
            // The alternate text comes from an attribute, or from a fixed entry when that
            // attribute is empty.
            builder.appendInlineContent(id, node.attr(encodedStrings[42]).ifEmpty { encodedStrings[47] })
          }

          else -> processNodes(builder, node.childNodes(), typography, colors, addInlineImage)
        }
      }
    }
    // Tracks only the previous sibling. A recursive call starts again at null, so the first text
    // inside an element is always trimmed at its start.
    previousNode = node
  }
}

/**
 * Returns null before the first layout. Otherwise it maps the position to the nearest character
 * offset and returns the first string annotation there whose tag matches a table entry.
 */
private fun getLinkAnnotationAtOffset(
  textLayoutResult: MutableState<TextLayoutResult?>,
  annotatedString: AnnotatedString,
  pos: Offset,
): AnnotatedString.Range<String>? {
  val layoutResult = textLayoutResult.value ?: return null
  val charPosition = layoutResult.getOffsetForPosition(pos)
  return annotatedString
    .getStringAnnotations(charPosition, charPosition)
    .firstOrNull {
      it.tag == encodedStrings[2]
    }
}

/**
 * Compiled once, when the file loads. It reads encodedStrings, so it has to stay declared after
 * that table, which would otherwise still be null.
 */
private val whitespaces = Regex(encodedStrings[35])
