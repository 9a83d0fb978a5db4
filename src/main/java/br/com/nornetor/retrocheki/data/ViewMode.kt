/*
 * Defines the view modes with stored ids and display labels; unknown or empty ids resolve to GRID.
 */
package br.com.nornetor.retrocheki.data

enum class ViewMode(val id: String, val label: String) {
    GRID("grid", "Grade"),
    DETAILED("detailed", "Detalhado"),
    CAROUSEL("carousel", "Carrossel");

    companion object {
        fun fromId(id: String?): ViewMode = entries.find { it.id == id } ?: GRID
    }
}
