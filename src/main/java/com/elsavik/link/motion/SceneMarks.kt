package com.elsavik.link.motion

import com.elsavik.link.recognition.Found
import com.elsavik.link.recognition.ObjectKind
import com.elsavik.link.recognition.Recognition
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The photograph side of the picture display: which objects a snapshot gives us, how far away
 * each one is per the house model, and the words used to show both.
 */
object SceneMarks {

    /** The recognition output in 0..1 image coordinates. */
    fun of(recognition: Recognition?): List<SceneModel.Mark> =
        (recognition?.found ?: emptyList()).mapNotNull { mark(it) }

    /**
     * One object as a 0..1 [SceneModel.Mark], or null when it can't be trusted or used: out of
     * frame, degenerate, or cut off at the bottom so no ground posture is believable.
     */
    fun mark(f: Found): SceneModel.Mark? {
        val r = f.box
        // A tolerance of 0.01 lets boxes that run a hair past the edge through, while anything
        // further out is rejected.
        if (r.left < -0.01 || r.top < -0.01 || r.right > 1.01 || r.bottom > 1.01) return null
        if (r.width <= 0.0 || r.height <= 0.0) return null
        // A bottom within 0.5% of the frame edge is taken as cut off.
        if (r.bottom > 0.995) return null
        return SceneModel.Mark(
            when (f.kind) {
                ObjectKind.PERSON -> SceneModel.Mark.Kind.PERSON
                ObjectKind.VEHICLE -> SceneModel.Mark.Kind.VEHICLE
                ObjectKind.ANIMAL -> SceneModel.Mark.Kind.ANIMAL
            },
            r.left, r.top, r.right, r.bottom,
            parked = f.parked,
        )
    }

    /**
     * A distance in metres per found object (same order), or null where one can't be trusted:
     * no pose from the house model, or an object the model can't place.
     */
    fun distances(recognition: Recognition, map: LearnedDepth): List<Double?> {
        val lens = map.lens ?: SceneModel.DEFAULT_LENS
        // Without a pose every entry is null, but the list keeps one slot per found object so
        // indices still line up.
        val pose = SceneModel.pose(map, lens) ?: return recognition.found.map { null }
        val grounds = SceneModel.grounds(map, lens, pose)
        return recognition.found.map { mark(it)?.let { m ->
            SceneModel.stand(m, grounds, pose, map.aspect, lens)?.distance
        } }
    }

    /** "3.2 m/s" / "12 m/s". */
    fun speedLabel(metresPerSecond: Double): String =
        if (metresPerSecond < 10.0) String.format(Locale.ENGLISH, "%.1f m/s", metresPerSecond)
        else "${metresPerSecond.roundToInt()} m/s"

    /** "3.2 m" / "12 m". */
    fun distanceLabel(metres: Double): String =
        if (metres < 10.0) String.format(Locale.ENGLISH, "%.1f m", metres)
        else "${metres.roundToInt()} m"

    /** The photograph labels objects in sentence case. */
    fun label(mark: SceneModel.Mark): String = when (mark.kind) {
        SceneModel.Mark.Kind.PERSON -> "Person"
        SceneModel.Mark.Kind.VEHICLE -> if (mark.parked) "Parked vehicle" else "Vehicle"
        SceneModel.Mark.Kind.ANIMAL -> "Animal"
    }

    /**
     * One line stating where the box stands and what's around — what the reading rests on.
     * Boxes without a learned lens get a note that the lens was assumed.
     */
    fun facts(scene: SceneModel.Scene, map: LearnedDepth): String = facts(
        scene, map.people,
        if (map.lens == null) " · lens assumed (older box)" else "",
    )

    /** The same line for a [BoxScene], noting where the tilt came from. */
    fun facts(scene: SceneModel.Scene, box: BoxScene): String = facts(
        scene, box.people,
        if (box.tilt == "accelerometer") " · tilt from the accelerometer"
        else " · tilt from the people",
    )

    /** Shared body: the front numbers, the reach, the levels, then who stands where. */
    private fun facts(scene: SceneModel.Scene, people: Int, note: String): String {
        // reach is null when there are no grounds, and the "seen up to" clause is then dropped.
        val reach = scene.grounds.maxOfOrNull { it.distance }?.roundToInt()
        // Only grounds more than 1 m above or below the pose's ground count as another level.
        val levels = scene.grounds.count { abs(it.elevation - scene.pose.ground) > 1.0 }
        val head = "Box ${String.format(Locale.ENGLISH, "%.1f", scene.pose.height)} m above the " +
            "ground, tilted ${Math.toDegrees(scene.pose.pitch).roundToInt()}° down · " +
            "$people people learned" +
            (if (reach == null) "" else ", seen up to $reach m") +
            (if (levels > 0) " · $levels place${if (levels > 1) "s" else ""} on another level" else "") +
            note
        if (scene.standing.isEmpty()) return head
        // Nearest first. Height is added only for people.
        val who = scene.standing.sortedBy { it.distance }.joinToString(" · ") { s ->
            "${label(s.mark)} at ${distanceLabel(s.distance)}" +
                (if (s.mark.kind == SceneModel.Mark.Kind.PERSON)
                    " (${String.format(Locale.ENGLISH, "%.1f", s.height)} m tall)" else "")
        }
        return "$head\nOn this photo: $who"
    }
}
