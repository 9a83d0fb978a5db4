package br.com.nornetor.retrocheki.data

/**
 * There are three levels, each with a Portuguese label string.
 */
enum class PerformanceLevel(val label: String) {
    FLUIDO("Roda liso"),
    MODERADO("Roda com ajustes"),
    PESADO("Pesado para este celular"),
}
