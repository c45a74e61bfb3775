package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetBox

/** Une ligne de la grille : en-tête de section ou tuile Devisu. */
sealed class Cell {
    data class Header(val label: String) : Cell()
    /**
     * selected defaults to false. Data-class equality compares box, starred and selected.
     */
    data class Tile(val box: FleetBox, val starred: Boolean, val selected: Boolean = false) : Cell()
}
