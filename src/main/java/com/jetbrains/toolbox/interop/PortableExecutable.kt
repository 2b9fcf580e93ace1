/*
 * Reads a Windows PE file through a read-only channel and pulls one icon image out of its
 * resources. Header fields come from a chain of lazy properties, each built on the previous one,
 * down to the lowest-ID icon group and its per-icon data. Only resourcesPtr is computed during
 * construction, so a bad header or a missing resource section fails there. Looked-up directories
 * and decoded icons are cached per icon ID, and close releases the channel.
 */
package com.jetbrains.toolbox.interop

import java.awt.image.BufferedImage
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.imageio.ImageIO

private val PNG_SIGNATURE: ByteArray = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

/**
 * Position of the resource table's data directory entry inside the optional header. PE32Plus has
 * wider address fields before the directories, hence the larger offset.
 */
private val PeKind.resourceEntryOffset: Long get() = when (this) {
	PeKind.PE32 -> 112L
	PeKind.PE32Plus -> 128L
}

/**
 * The implementation below supports only a subset of the PE format.
 *
 * Limitations:
 *   1. Only one data entry per icon resource directory is supported
 *   2. Resource names are not resolved, only their offsets are kept
 *   3. Only ICO icon groups are supported, with PNG or 32bpp BMP images
 */
class PortableExecutable(path: Path) : Closeable {

    private val fileHandle = FileChannel.open(path, StandardOpenOption.READ)

    private val peHeaderOffset by lazy { readBytes(0x3C, 4).toLittleEndianLong() }

    private val optionalHeaderSize by lazy { readBytes(peHeaderOffset + 0x14, 2).toLittleEndianLong() }

    private val optionalHeaderOffset by lazy { peHeaderOffset + 0x18 }

    /**
     * Magic 0x010b selects PE32 and 0x020b selects PE32Plus. Anything else throws, which also
     * aborts construction because resourcesPtr depends on it.
     */
    private val kind by lazy {
        when (val magic = readBytes(optionalHeaderOffset, 2).toLittleEndianLong()) {
            0x010bL -> PeKind.PE32
            0x020bL -> PeKind.PE32Plus
            else -> error("Unexpected magic number: ${magic.toString(16)}")
        }
    }

    private val resourceTableRva by lazy {
        readBytes(optionalHeaderOffset + kind.resourceEntryOffset, 4).toVirtualAddress()
    }

    private val numberOfSections by lazy { readBytes(peHeaderOffset + 0x6, 2).toLittleEndianLong() }

    /**
     * Section headers follow the optional header back to back, 40 bytes each. For example, with
     * the optional header at 0x98 and of size 0xE0, the second header starts at 0x98 + 0xE0 + 40 =
     * 0x1A0.
     */
    private val sections by lazy {
        (0..<numberOfSections).map { offset ->
            parseSection(optionalHeaderOffset + optionalHeaderSize + 40 * offset)
        }
    }

    /**
     * Unlike its neighbours, this is evaluated eagerly, so header parsing runs in the constructor.
     * The caller never gets an object to close, so the channel is closed here before rethrowing.
     * single requires exactly one section whose virtual address equals the resource table RVA.
     */
    private val resourcesPtr = try {
        sections.single { it.virtualAddress == resourceTableRva }.ptr
    } catch (e: Throwable) {
        fileHandle.close()
        throw e
    }

    private val topLevelResourceDirectory by lazy {
        parseResourceDirectory(resourcesPtr)
    }

    /**
     * This class treats entry 14 of the top-level directory as the icon groups. getValue throws if
     * the entry is absent, and the cast fails if it is a data leaf. Directory offsets are relative
     * to resourcesPtr.
     */
    private val iconGroupsDirectory by lazy {
        val iconGroupsDirectoryAddress = topLevelResourceDirectory.map
            .getValue(IdAddress(14L)) as Directory
        parseResourceDirectory(resourcesPtr + iconGroupsDirectoryAddress.offset)
    }

    private val defaultIconGroupDirectory by lazy {
        // Named groups are ignored and the lowest numeric ID is taken as the default; minBy throws
        // when there are no numeric IDs.
        val key = iconGroupsDirectory.map.keys.filterIsInstance<IdAddress>().minBy { it.value }
        val defaultIconDirectoryAddress = iconGroupsDirectory.map.getValue(key) as Directory
        parseResourceDirectory(resourcesPtr + defaultIconDirectoryAddress.offset)
    }

    private val defaultIconGroupDataDescriptor by lazy {
        val defaultIconDataOffset = (defaultIconGroupDirectory.map.values.single() as Data).offset
        parseDataDescriptor(resourcesPtr + defaultIconDataOffset)
    }

    private val iconGroupDataPtr by lazy {
        // Turns the descriptor's RVA into a file position: its offset from the resource table RVA
        // plus the section's file position.
        defaultIconGroupDataDescriptor.address.offsetIn(resourceTableRva) + resourcesPtr
    }

    private val defaultIconDescriptors by lazy {
        // The group header holds 2 reserved bytes, a 2-byte type that must be 1 and a 2-byte
        // count, followed by 14-byte entries. For example, 3 entries occupy bytes 6 to 47.
        val type = readBytes(iconGroupDataPtr + 2, 2).toLittleEndianLong()
        when (type) {
            1L -> {}
            else -> error("Only ICO icons are supported")
        }
        val num = readBytes(iconGroupDataPtr + 4, 2).toLittleEndianLong()
        val tableOffset = iconGroupDataPtr + 6

        (0..<num).map { pos ->
            parseIconDescriptor(tableOffset + 14 * pos)
        }
    }

    private val iconsDirectory by lazy {
        val defaultIconsDirectoryAddress = topLevelResourceDirectory.map
            .getValue(IdAddress(3L)) as Directory
        parseResourceDirectory(
            resourcesPtr + defaultIconsDirectoryAddress.offset,
        )
    }

    private val iconDirectoryCache = mutableMapOf<Long, ResourceDirectory>()
    private fun iconDirectory(id: Long): ResourceDirectory {
        return iconDirectoryCache.getOrPut(id) {
            val defaultIconDirectoryAddress = iconsDirectory.map.getValue(IdAddress(id)) as Directory
            parseResourceDirectory(resourcesPtr + defaultIconDirectoryAddress.offset)
        }
    }

    private val iconDataDescriptorCache = mutableMapOf<Long, DataDescriptor>()
    private fun iconDataDescriptor(id: Long): DataDescriptor {
        return iconDataDescriptorCache.getOrPut(id) {
            val iconData = (iconDirectory(id).map.values.single() as Data).offset
            parseDataDescriptor(resourcesPtr + iconData)
        }
    }

    private val readIconCache = mutableMapOf<Long, DecodedImage>()
    private fun readIcon(iconDescriptor: IconDescriptor, dataDescriptor: DataDescriptor): DecodedImage {
        // Results are cached by icon ID, so repeated extractIcon calls reuse the decoded image
        // instead of rereading the file.
        return readIconCache.getOrPut(iconDescriptor.id) {
            val rawData = readData(dataDescriptor)
            val isPng = rawData.size >= 8 && rawData.sliceArray(0..<8).contentEquals(PNG_SIGNATURE)
            if (isPng) {
                rawData.inputStream().use { input ->
                    DecodedImage(ImageIO.read(input), dataDescriptor.size)
                }
            } else {
                // Data without the PNG signature is treated as a BMP info header followed by
                // pixels. The 2 bytes at 14 are its bit count, and the pixels start after its 40
                // bytes.
                val bitDepth = rawData.sliceArray(14..<16).toLittleEndianLong()
                if (bitDepth != 32L) error("Only 32bpp BMP icons are supported")

                val width = iconDescriptor.width.toInt()
                val height = iconDescriptor.height.toInt()

                val imageBytes = rawData.sliceArray(40..<width * height * 4 + 40)
                val pixelData = IntArray(width * height)

                // BMP rows are stored bottom-up in BGRA order
                for (x in 0..<width) {
                    for (y in 0..<height) {
                        val idx = y * width + x

                        val blue = imageBytes[idx * 4].toInt() and 0xFF
                        val green = imageBytes[idx * 4 + 1].toInt() and 0xFF
                        val red = imageBytes[idx * 4 + 2].toInt() and 0xFF
                        val alpha = imageBytes[idx * 4 + 3].toInt() and 0xFF

                        // Rows are flipped: for a height of 16, source row 0 becomes image row 15.
                        val imgIdx = (height - y - 1) * width + x
                        pixelData[imgIdx] = (alpha shl 24) + (red shl 16) + (green shl 8) + blue
                    }
                }

                val result = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
                result.setRGB(0, 0, width, height, pixelData, 0, width)

                DecodedImage(result, dataDescriptor.size)
            }
        }
    }

    fun extractIcon(size: Int): BufferedImage? {
        // Icon sizes may not match the requested size exactly,
        // so do an approximate selection first, filtering by width of the icon
        val truncatedSize = size.coerceAtMost(256).toLong()
        // Every matching entry is decoded, and larger resources sort first. Among images of the
        // right width, the one with the most data wins.
        val selectedIcons = defaultIconDescriptors
            .filter { it.width == truncatedSize }
            .map { readIcon(it, iconDataDescriptor(it.id)) }
            .sortedByDescending { it.size }

        // Once we have selected the icons that have the correct approximate dimensions selected
        // find the one that matches the required one exactly
        return selectedIcons.firstOrNull { it.image.width == size }?.image
    }

    override fun close() = fileHandle.close()

    private fun readBytes(offset: Long, length: Int): ByteArray {
        val buffer = ByteBuffer.allocate(length)
        fileHandle.read(buffer, offset)
        return buffer.array()
    }

    private fun parseSection(offset: Long): Section {
        return Section(
            name = String(readBytes(offset, 8), Charsets.UTF_8),
            virtualAddress = readBytes(offset + 0x00c, 4).toVirtualAddress(),
            ptr = readBytes(offset + 0x014, 4).toLittleEndianLong(),
        )
    }

    private fun parseResourceDirectory(offset: Long): ResourceDirectory {
        // The header gives the named-entry count at 0x0C and the ID-entry count at 0x0E. The
        // 8-byte entries start at 0x10 with the named ones first, so ID entry k sits at index
        // namesNum + k.
        val namesNum = readBytes(offset + 0x0c, 2).toLittleEndianLong()
        val idsNum = readBytes(offset + 0x0e, 2).toLittleEndianLong()

        val tableOffset = offset + 0x10
        val names = (0..<namesNum).map { ind ->
            parseName(tableOffset + ind * 8) to parseEntry(tableOffset + ind * 8 + 4)
        }
        val named = (namesNum..<namesNum + idsNum).map { ind ->
            val id = readBytes(tableOffset + ind * 8, 4).toLittleEndianLong()
            IdAddress(id) to parseEntry(tableOffset + ind * 8 + 4)
        }

        return ResourceDirectory(map = (names + named).toMap())
    }

    private fun parseEntry(offset: Long): Entry {
        val raw = readBytes(offset, 4).toLittleEndianLong()
        val highestBitMask = 0x8000_0000
        // A set high bit marks a subdirectory, and clearing that bit gives its offset. For
        // example, 0x80000018 becomes Directory(0x18), while 0x00000018 stays Data(0x18).
        return if ((raw and highestBitMask) > 0) Directory(offset = raw xor highestBitMask.toLong())
        else Data(offset = raw)
    }

    private fun parseName(offset: Long): NameAddress {
        return NameAddress(value = readBytes(offset, 4).toLittleEndianLong().toString())
    }

    private fun parseDataDescriptor(offset: Long): DataDescriptor {
        return DataDescriptor(
            address = readBytes(offset, 4).toVirtualAddress(),
            size = readBytes(offset + 4, 4).toLittleEndianLong(),
        )
    }

    private fun parseIconDescriptor(offset: Long): IconDescriptor {
        return IconDescriptor(
            width = readBytes(offset, 1).toLittleEndianLong().wrap256(),
            height = readBytes(offset + 1, 1).toLittleEndianLong().wrap256(),
            size = readBytes(offset + 8, 4).toLittleEndianLong(),
            id = readBytes(offset + 12, 2).toLittleEndianLong(),
        )
    }

    private fun readData(descriptor: DataDescriptor): ByteArray {
        val offset = descriptor.address.offsetIn(resourceTableRva) + resourcesPtr
        val size = descriptor.size
        // Rejects data that would start before the file, that has a negative size or one too large
        // for an Int, or that runs past the end of the channel.
        if (offset < 0 || size < 0 || size > Int.MAX_VALUE || size > fileHandle.size() - offset) {
            error("Resource data lies outside of the file: offset=$offset, size=$size")
        }
        return readBytes(offset, size.toInt())
    }

    /**
     * Byte i supplies bits 8i to 8i+7, so [0x0b, 0x01] gives 0x010b. Masking each byte with 0xFF
     * keeps sign extension out.
     */
    private fun ByteArray.toLittleEndianLong(): Long =
        foldIndexed(0L) { index, acc, b -> acc or ((b.toLong() and 0xFF) shl (index * 8)) }

    private fun ByteArray.toVirtualAddress(): VirtualAddress = VirtualAddress(toLittleEndianLong())

    // A stored dimension of 0 means 256 pixels
    private fun Long.wrap256(): Long = if (this == 0L) 256L else this
}
