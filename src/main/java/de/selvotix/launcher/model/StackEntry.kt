/*
 * Describes one stack entry as a kind plus the fields that kind uses, and converts it to and from
 * JSON under matching field names.
 */
package de.selvotix.launcher.model

import org.json.JSONObject

/** Ein Element im Widget-Stapel: eine App, ein Widget oder die Uhr. */
data class StackEntry(
    var kind: StackKind = StackKind.APP,
    var packageName: String = "",
    var activityName: String = "",
    var widgetId: Int = -1,
    var label: String = ""
) {
    /** Eindeutiger Schlüssel zur Identifikation. */
    val key: String
        get() = when (kind) {
            // Only the fields of the current kind form the key, so the label never affects
            // identity.
            StackKind.APP -> "app:$packageName/$activityName"
            StackKind.WIDGET -> "widget:$widgetId"
            StackKind.CLOCK -> "clock"
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind.name)
        put("package", packageName)
        put("activity", activityName)
        put("widgetId", widgetId)
        put("label", label)
    }

    companion object {
        /**
         * Absent fields fall back to the constructor defaults, and an unknown kind becomes APP.
         */
        fun fromJson(o: JSONObject): StackEntry = StackEntry(
            kind = StackKind.from(o.optString("kind")),
            packageName = o.optString("package"),
            activityName = o.optString("activity"),
            widgetId = o.optInt("widgetId", -1),
            label = o.optString("label")
        )
    }
}
