package com.elsavik.link.fleet

import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.endpoint
import com.elsavik.link.util.traced
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The photo CDN: each photo under its content hash, in three sizes, with no session needed. Its
 * [client] is also the app's shared client for plain downloads (Coil's images, firmware manifests).
 */
object PhotoCdn {

    enum class Size(val path: String) { ORIGINAL("original"), SCREEN("screen"), THUMB("thumb") }

    /** The CDN's address: the setting `link.cdn`, else the backend's. */
    private val BASE get() = endpoint("link.cdn", BackendApi.BASE)

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun url(hash: String, size: Size): String = "$BASE/photos/${size.path}/$hash.jpg"

    /**
     * The header of [photo]'s original JPEG: its marker segments from SOI up to and including the
     * start-of-scan marker, without the image data (the download stops there). Blocking.
     */
    fun metadata(photo: FleetPhoto): ByteArray {
        client.newCall(Request.Builder().url(photo.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${photo.hash}")
            val input = DataInputStream(response.body?.byteStream() ?: throw IOException("no body for ${photo.hash}"))
            val out = ByteArrayOutputStream()
            try {
                while (true) {
                    val marker = input.readUnsignedShort()
                    out.write(marker shr 8)
                    out.write(marker and 0xFF)
                    // Start of scan or end of image: the segments are over.
                    if (marker == 0xFFDA || marker == 0xFFD9) break
                    // SOI, TEM and RSTn stand alone; every other segment carries its length.
                    if (marker == 0xFFD8 || marker == 0xFF01 || marker in 0xFFD0..0xFFD7) continue
                    val length = input.readUnsignedShort()
                    out.write(length shr 8)
                    out.write(length and 0xFF)
                    val data = ByteArray((length - 2).coerceAtLeast(0))
                    input.readFully(data)
                    out.write(data)
                }
            } catch (e: EOFException) {
                // A file cut short keeps the segments read so far.
            }
            return out.toByteArray()
        }
    }
}
