/*
 * Enum of background fit modes, each carrying a display label string.
 */
package com.pelvevio.loitsio.viewmodel

enum class BackgroundFitMode(val label: String) {
    Crop("Crop"),
    Fit("Fit"),
    Stretch("Stretch"),
    Tile("Tile"),
    ShortEdge("Short Edge")
}
