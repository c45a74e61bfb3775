package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetPhoto

/** 홈 탭 한 카드 몫 - 상자와 그 상자의 사진 목록. */
data class Strip(
    val box: FleetBox,
    val photos: List<FleetPhoto>,
)
