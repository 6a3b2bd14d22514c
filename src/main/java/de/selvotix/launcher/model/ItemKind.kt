package de.selvotix.launcher.model

/** Was für ein Element auf einem Home-Screen liegt. */
enum class ItemKind {
    /** Ein Standard-App-Shortcut. */
    APP,

    /** Ein AppWidget-Host-Eintrag. */
    WIDGET,

    /** Ein Stack aus mehreren App-Einträgen. */
    STACK,

    /** Eine Uhr. */
    CLOCK,

    /** Eine Suchleiste. */
    SEARCH,

    /** Ein Ordner, der mehrere Items gruppiert. */
    FOLDER;

    /**
     * Matching is exact and case-sensitive, so renaming a constant makes stored items of that kind
     * load as APP.
     */
    companion object {
        /** Unbekannte Werte ergeben [APP]. */
        fun from(value: String): ItemKind = values().firstOrNull { it.name == value } ?: APP
    }
}
