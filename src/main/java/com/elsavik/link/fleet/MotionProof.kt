/*
 * Validates a JSON motion-proof object and unpacks it into a grayscale frame of width × height
 * luminance bytes plus the indices of pixels flagged as moving. parse runs every check inside
 * runCatching, so any missing key, wrong type, failed require or unsupported encoding yields null
 * rather than an exception.
 */
package com.elsavik.link.fleet

import java.util.Base64
import org.json.JSONObject

/**
 * 运动证明 proofPayload 解包器（JSON 形态）。
 *
 * gray8 的 "image" 是 JSON 整数数组（不是 base64 字符串）——校验
 * `image.size === width*height`、每字节 0–255 解码。像元总数硬上限 256×256，超出即丢弃。
 */
data class MotionProof(
    val width: Int,
    val height: Int,
    /** 画布旋转角：0/90/180/270。 */
    val rotation: Int,
    val y: ByteArray,
    /** positivePixels：运动像元索引（已去重）。 */
    val pixels: List<Int>,
) {
    companion object {
        private const val MAX_EDGE = 640

        /** @return 解得的证明；任何不合法（越界/尺寸不符/无图）→ null。 */
        fun parse(json: JSONObject?): MotionProof? = runCatching {
            require(json != null)
            val w = json.getInt("width")
            val h = json.getInt("height")
            // 单边 ≤640，总像元 ≤256×256
            require(w in 1..MAX_EDGE && h in 1..MAX_EDGE && w * h <= 256 * 256)
            val rot = json.getInt("rotation")
            require(rot in setOf(0, 90, 180, 270))
            val y = luminance(json)
            require(y.size == w * h)
            val posArr = json.getJSONArray("positivePixels")
            // The count is checked before de-duplication, so a list longer than the frame is
            // rejected even if it only repeats indices.
            require(posArr.length() <= w * h)
            val pixels = (0 until posArr.length()).map {
                val idx = posArr.getInt(it)
                require(idx in 0 until y.size)
                idx
            }.distinct()
            MotionProof(w, h, rot, y, pixels)
        }.getOrNull()

        private fun luminance(json: JSONObject): ByteArray = when (val enc = json.getString("encoding")) {
            // JSON 整数数组（逐字节 0–255）
            "gray8" -> {
                val arr = json.getJSONArray("image")
                ByteArray(arr.length()) { i -> arr.getInt(i).also { require(it in 0..255) }.toByte() }
            }
            // base64 字符串形态
            "gray8-base64" -> Base64.getDecoder().decode(json.getString("image"))
            else -> error("Unsupported proof encoding: $enc")
        }
    }
}
