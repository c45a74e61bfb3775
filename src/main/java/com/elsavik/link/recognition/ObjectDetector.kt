package com.elsavik.link.recognition

import android.content.Context
import android.graphics.Bitmap
import com.elsavik.link.util.AppLog
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * yolo11s-coco-w8a32 object detector backed by a bundled TensorFlow Lite model.
 *
 * Input is float [0,1] RGB in either NCHW (1×3×res×res) or NHWC (1×res×res×3) layout, detected
 * from the model. The single output tensor `[1, rows, anchors]` is flattened and decoded by
 * [YoloOutput]; the anchor count is read from the model.
 *
 * Call [detect] only when [bundled] is true.
 */
class ObjectDetector private constructor(private val interpreter: Interpreter) {

    val inputSize: Int
    private val nchw: Boolean
    private val input: ByteBuffer
    private val output: Array<Array<FloatArray>>
    private val rows: Int
    private val anchors: Int
    private val pixels: IntArray

    init {
        val inShape = interpreter.getInputTensor(0).shape()          // [1,3,r,r] or [1,r,r,3]
        // A channel count of 3 at index 1 marks NCHW; otherwise index 1 is the height.
        nchw = inShape[1] == 3
        inputSize = if (nchw) inShape[2] else inShape[1]

        val outShape = interpreter.getOutputTensor(0).shape()        // [1,rows,anchors]
        require(outShape.size == 3 && outShape[0] == 1) { "Unexpected output shape ${outShape.contentToString()}" }
        rows = outShape[1]; anchors = outShape[2]

        // 3 float channels × 4 bytes: a 640 px input needs 4,915,200 bytes.
        input = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * 4).order(ByteOrder.nativeOrder())
        output = Array(1) { Array(rows) { FloatArray(anchors) } }
        pixels = IntArray(inputSize * inputSize)
    }

    /** Detect on a [inputSize]-square bitmap; coordinates returned in that image's pixels. */
    @Synchronized
    fun detect(square: Bitmap, minConfidence: Float): List<Detection> {
        require(square.width == inputSize && square.height == inputSize) {
            "Detector input must be $inputSize px square"
        }
        // Every call reuses the shared pixel, input and output buffers; @Synchronized keeps
        // overlapping calls from mixing them.
        square.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        input.rewind()
        val n = inputSize * inputSize
        if (nchw) {
            for (c in 0..2) {
                // Shifts 16, 8, 0 write the red, green and blue planes in that order; alpha is
                // dropped.
                val shift = 16 - 8 * c
                for (p in 0 until n) input.putFloat((pixels[p] shr shift and 0xFF) / 255f)
            }
        } else {
            for (p in 0 until n) {
                val px = pixels[p]
                input.putFloat((px shr 16 and 0xFF) / 255f)
                input.putFloat((px shr 8 and 0xFF) / 255f)
                input.putFloat((px and 0xFF) / 255f)
            }
        }
        // Rewind again so the interpreter reads from the start of the filled buffer.
        input.rewind()
        interpreter.run(input, output)
        // Flatten the [1][rows][anchors] output to a contiguous rows×anchors block for YoloOutput.
        val flat = FloatArray(rows * anchors)
        for (r in 0 until rows) System.arraycopy(output[0][r], 0, flat, r * anchors, anchors)
        return YoloOutput.decode(flat, anchors, minConfidence)
    }

    companion object {
        const val MODEL = "yolo11s-coco-w8a32"
        const val ASSET = "recognition/yolo11s_w8a32.tflite"

        @Volatile
        private var bundled: Boolean? = null

        /** Whether the recognition model asset is in this build; the result is cached. */
        fun bundled(context: Context): Boolean = bundled ?: runCatching {
            // Any failure opening the asset, not just absence, counts as not bundled and is
            // cached.
            context.applicationContext.assets.openFd(ASSET).close(); true
        }.getOrDefault(false).also { bundled = it }

        @Volatile
        private var instance: ObjectDetector? = null

        @Throws(IOException::class)
        fun get(context: Context): ObjectDetector {
            // Double-checked locking; @Volatile makes a fully built instance visible to other
            // threads without locking.
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val t0 = System.currentTimeMillis()
                // The mapped buffer stays valid after the file channel and descriptor are closed.
                val buffer = context.applicationContext.assets.openFd(ASSET).use { fd ->
                    FileInputStream(fd.fileDescriptor).channel.use { channel ->
                        channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
                    }
                }
                val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
                val det = ObjectDetector(
                    Interpreter(buffer, Interpreter.Options().setNumThreads(threads))
                )
                AppLog.i(
                    "Recognition",
                    "model $MODEL loaded in ${System.currentTimeMillis() - t0} ms · " +
                        "input ${det.inputSize} px ${if (det.nchw) "NCHW" else "NHWC"} · " +
                        "output ${det.rows}×${det.anchors} · $threads thread(s)"
                )
                // Set only after a successful load; if loading throws, instance stays null and the
                // next call retries.
                instance = det
                return det
            }
        }
    }
}
