package com.elsavik.link.fleet.ui

import com.elsavik.link.motion.BoxScene
import com.elsavik.link.motion.SceneModel

import kotlin.Pair

// Builds the scene from the box scene, the zones and the marks.
fun buildScene(box: BoxScene, zones: List<List<Pair<Double, Double>>>, marks: List<SceneModel.Mark>) =
    SceneModel.build(box, zones, marks)
