/*
 * Part of the backend STAND-IN's photo CDN (Cdn.kt): the pieces of the header a box writes into
 * its JPEGs: a marker segment, the XMP packet carrying a capture event, and the EXIF APP1, a
 * little-endian TIFF of IFDs. PhotoMetadataTest builds its headers from them too.
 */
package stubs.backend

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

internal object BoxJpeg {

    fun segment(marker: Int, payload: ByteArray) =
        byteArrayOf(0xFF.toByte(), marker.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload

    /** The XMP packet with [event] base64 in its `dvb:Event` element. */
    fun xmp(event: String) = segment(0xE1, ("http://ns.adobe.com/xap/1.0/\u0000" +
        """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">""" +
        """<rdf:Description xmlns:dvb="http://ns.elsavik.example/dvb/1.0/"><dvb:Event>""" +
        Base64.getEncoder().encodeToString(event.toByteArray()) +
        "</dvb:Event></rdf:Description></rdf:RDF></x:xmpmeta>").toByteArray())

    // ── EXIF: a little-endian TIFF whose IFDs follow its 8-byte header ──

    class Tag(val tag: Int, val type: Int, val count: Int, val data: ByteArray)

    fun le(size: Int, vararg values: Long): ByteArray = ByteBuffer.allocate(size * values.size).order(ByteOrder.LITTLE_ENDIAN)
        .apply { values.forEach { if (size == 2) putShort(it.toShort()) else putInt(it.toInt()) } }.array()
    fun ascii(tag: Int, s: String) = Tag(tag, 2, s.length + 1, (s + "\u0000").toByteArray())
    fun short(tag: Int, v: Int) = Tag(tag, 3, 1, le(2, v.toLong()))
    fun long(tag: Int, v: Int) = Tag(tag, 4, 1, le(4, v.toLong()))
    fun rational(tag: Int, vararg v: Long) = Tag(tag, 5, v.size / 2, le(4, *v))
    fun size(tags: List<Tag>) = 6 + 12 * tags.size + tags.sumOf { if (it.data.size > 4) it.data.size else 0 }

    /** The IFD of [tags] at TIFF offset [at], the values longer than four bytes after it. */
    fun ifd(at: Int, tags: List<Tag>): ByteArray {
        val out = ByteBuffer.allocate(size(tags)).order(ByteOrder.LITTLE_ENDIAN).putShort(tags.size.toShort())
        var outside = at + 6 + 12 * tags.size
        for (t in tags) {
            out.putShort(t.tag.toShort()).putShort(t.type.toShort()).putInt(t.count)
            if (t.data.size <= 4) out.put(t.data.copyOf(4)) else out.putInt(outside).also { outside += t.data.size }
        }
        out.putInt(0)
        tags.filter { it.data.size > 4 }.forEach { out.put(it.data) }
        return out.array()
    }

    /** The EXIF APP1: the TIFF header, then [ifds], IFD0 first at offset 8. */
    fun exifSegment(vararg ifds: ByteArray) =
        segment(0xE1, "Exif\u0000\u0000II".toByteArray() + le(2, 42) + le(4, 8) + ifds.reduce(ByteArray::plus))
}
