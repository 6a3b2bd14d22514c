package de.selvotix.launcher.model

/** Art eines Eintrags im Widget-Stapel. */
enum class StackKind {
    APP, WIDGET, CLOCK;

    companion object {
        /**
         * The match is exact and case-sensitive. A null or unknown name yields APP.
         */
        fun from(value: String?): StackKind =
            entries.firstOrNull { it.name == value } ?: APP
    }
}
