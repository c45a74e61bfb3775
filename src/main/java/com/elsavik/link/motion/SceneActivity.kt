package com.elsavik.link.motion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.box.BoxConfClient
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.databinding.ActivitySceneBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.recognition.Recognition
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The room, lifted off the camera image.
 *
 * The learned depth of a camera is shown as a scene, with the motion zones of that camera and the
 * recognized objects standing in it, and a published photo of the camera laid over the model.
 */
class SceneActivity : SecureActivity(), ScreenTrace.Described {
    override val screenDescription get() = "T-$deviceId · camera $camera"

    private var deviceId = 0
    private var camera = "wide"
    private var photo: FleetPhoto? = null

    private lateinit var binding: ActivitySceneBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "device" extra, the number after "T-" in the session's box name is used; a
        // name that does not parse gives 0.
        deviceId = intent.getIntExtra(
            "device",
            BoxSession.boxName.removePrefix("T-").toIntOrNull() ?: 0,
        )
        // Ids of 0 or less end here, before the binding is inflated.
        if (deviceId <= 0) {
            finish()
            return
        }

        binding = ActivitySceneBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.scene.setOnLabels { binding.sceneLabels.show(it) }
        load()
    }

    override fun onResume() {
        super.onResume()
        binding.scene.onResume()
    }

    override fun onPause() {
        binding.scene.onPause()
        super.onPause()
    }

    private fun load() {
        val doc = BoxConfClient(applicationContext, deviceId).cached()
        // the photo is rebuilt from the hash and the metadata carried in the extras
        photo = intent.getStringExtra(EXTRA_PHOTO)?.let {
            FleetPhoto(
                hash = it,
                deviceId = deviceId,
                takenAt = intent.getLongExtra(EXTRA_PHOTO_AT, 0),
                width = intent.getIntExtra(EXTRA_PHOTO_WIDTH, 0),
                height = intent.getIntExtra(EXTRA_PHOTO_HEIGHT, 0),
                siteName = null,
                eventType = null,
            )
        }
        // An explicit camera extra wins. Otherwise the detection camera named in the
        // "motion_capture" value is used.
        camera = intent.getStringExtra(EXTRA_CAMERA)
            ?: ZoneDocument.detectionCamera(doc?.values?.get("motion_capture"))

        // A takenAt of 0, the default when the extra is missing, leaves the date out of the
        // subtitle.
        val photoAt = photo?.takenAt?.takeIf { it > 0 }
            ?.let { " · ${Ago.dateTimeFr(it)}" }.orEmpty()
        binding.tvSubtitle.text =
            "T-$deviceId · ${ZoneDocument.cameraLabel(camera)} camera$photoAt"

        // 1. the room regardless of any photograph: the learned depth of this camera
        val rotation = doc?.values?.get("image_rotation")?.toIntOrNull()
        val depth =
            LearnedDepth.forCamera(doc?.learnedDepth.orEmpty(), camera, rotation)
        // Without learned depth there is no scene to build. The message says whether a photo was
        // given.
        if (depth == null) {
            empty(getString(if (photo != null) R.string.scene_photo_not_learned else R.string.scene_nothing_learned))
            return
        }

        // Zones are kept only when the zone document is for this same camera. Each zone becomes a
        // list of (x, y) pairs as Doubles.
        val zones = ZoneDocument.parse(doc?.values?.get("motion_zones"))
            ?.takeIf { it.camera == camera }
            ?.zones.orEmpty()
            .map { zone -> zone.points.map { point -> point.x.toDouble() to point.y.toDouble() } }
        val recognition = intent.getStringExtra(EXTRA_RECOGNITION)?.let {
            val parsed = try {
                Result.success(Recognition.fromJson(JSONObject(it)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            parsed.onFailure { error ->
                // an unreadable extra leaves the scene without objects; say why
                AppLog.w(LOG, "T-$deviceId: recognition of the photo unreadable: " +
                    "${error.javaClass.simpleName}: ${error.message}")
            }.getOrNull()
        }
        val objects = SceneMarks.of(recognition)

        lifecycleScope.launch {
            // The model is built off the main thread. A null result means too few people were
            // learned, and that count is shown.
            val model = withContext(Dispatchers.Default) {
                SceneModel.build(depth, zones, objects)
            }
            if (model == null) {
                empty(getString(R.string.scene_too_few, depth.people))
                return@launch
            }

            // 2. the picture to lay over the room: the given photo, else the published photo of this camera
            val source = ZonePhotoSource(applicationContext, deviceId)
            val loaded = try {
                // The photo is chosen in this order: the one passed in, then the remembered photo
                // of this camera, then the latest one. When none exists, error() throws, and the
                // catch below turns that into the "no photo" message.
                val fleetPhoto = photo
                    ?: (source.remembered(camera) ?: source.latest(camera))?.photo
                    ?: error("no photo of '$camera' published")
                Result.success(source.bitmap(fleetPhoto, maxPx = 2048))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val image = loaded.onFailure { error ->
                AppLog.w(LOG, "T-$deviceId: no picture to lay on the scene: " +
                    "${error.javaClass.simpleName}: ${error.message}")
            }.getOrNull() ?: run {
                empty(getString(R.string.scene_no_photo))
                return@launch
            }

            // The spinner stays until both the model and the image are ready.
            binding.progress.visibility = View.GONE
            binding.scene.show(model, image)
            binding.tvFacts.text = SceneMarks.facts(model, depth)

            // objects stand in the scene: point at the photo they came from
            if (model.standing.isNotEmpty()) binding.tvHint.setText(R.string.scene_hint_photo)

            AppLog.i(
                LOG, "T-$deviceId: scene of '$camera' — " +
                    "pitch ${Math.toDegrees(model.pose.pitch).roundToInt()}°, " +
                    "box ${"%.1f".format(model.pose.height)} m, ${depth.people} people, " +
                    "${model.grounds.size} places, lens ${if (depth.lens != null) "from the box" else "default"}" +
                    photo?.let { ", on photo ${it.hash.take(8)} with " +
                        "${model.standing.size}/${objects.size} object(s) placed" }.orEmpty(),
            )
        }
    }

    /**
     * Shared end state for every failure: the reason replaces the spinner, and the facts line is
     * hidden.
     */
    private fun empty(reason: String) {
        binding.progress.visibility = View.GONE
        binding.tvEmpty.visibility = View.VISIBLE
        binding.tvEmpty.text = reason
        binding.tvFacts.visibility = View.GONE
    }

    companion object {
        private const val LOG = "Scene"
        const val EXTRA_CAMERA = "camera"
        const val EXTRA_PHOTO = "photo"
        const val EXTRA_PHOTO_AT = "photo_at"
        const val EXTRA_PHOTO_WIDTH = "photo_width"
        const val EXTRA_PHOTO_HEIGHT = "photo_height"
        const val EXTRA_RECOGNITION = "recognition"

        /**
         * The scene of one camera of a box.
         *
         * @param photo the picture to lay over the scene (optional: without it, a published photo of the
         *   camera is used); passed as its hash and metadata
         * @param recognition the objects found on that picture ([SceneMarks.of]); left out of the intent
         *   when nothing was found
         */
        @Throws(JSONException::class)
        fun of(
            context: Context,
            deviceId: Int,
            camera: String,
            photo: FleetPhoto? = null,
            recognition: Recognition? = null,
        ): Intent = Intent(context, SceneActivity::class.java)
            .putExtra("device", deviceId)
            .putExtra(EXTRA_CAMERA, camera)
            .apply {
                photo?.let {
                    putExtra(EXTRA_PHOTO, it.hash)
                    putExtra(EXTRA_PHOTO_AT, it.takenAt)
                    putExtra(EXTRA_PHOTO_WIDTH, it.width)
                    putExtra(EXTRA_PHOTO_HEIGHT, it.height)
                }
                // an empty recognition is not passed on
                recognition?.takeIf { it.found.isNotEmpty() }?.let {
                    putExtra(EXTRA_RECOGNITION, it.toJson().toString())
                }
            }
    }
}
