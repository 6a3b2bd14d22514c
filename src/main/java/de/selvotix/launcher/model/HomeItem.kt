package de.selvotix.launcher.model

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ein Element auf einem Home-Screen; die Art bestimmt, welche Felder genutzt werden.
 * For APP: packageName + activityName are set.
 * For WIDGET: widgetId is set.
 */
data class HomeItem(
    var id: String = UUID.randomUUID().toString(),

    var kind: ItemKind = ItemKind.APP,

    // App-/Activity-Daten
    var packageName: String = "",
    var activityName: String = "",

    // Optionaler Override für das Label. Wenn leer, wird das Label aus Art bzw. Activity-Name abgeleitet.
    var customLabel: String? = null,

    // Rahmen in dp
    var xDp: Float = 0f,
    var yDp: Float = 0f,
    var wDp: Float = 72f,
    var hDp: Float = 92f,

    // Grid-Position + Spans
    var cellX: Int = 0,
    var cellY: Int = 0,
    var spanX: Int = 1,
    var spanY: Int = 1,

    // Widget id (für AppWidget-Items), -1 wenn keine
    var widgetId: Int = -1,

    // Slot im Dock, -1 wenn keiner
    var dockSlot: Int = -1,

    // Füll-Flag für Widgets
    var fillWidget: Boolean = false,

    // Ordner: Anzeigename des Ordners (default "Ordner").
    var folderName: String = "Ordner",

    // STACK-Items: Einträge des Stacks.
    val stack: MutableList<StackEntry> = mutableListOf(),

    // FOLDER-Items: Inhaltsliste.
    val folder: MutableList<HomeItem> = mutableListOf(),
) {
    /** Anzeigename des Items. */
    val label: String
        get() = when {
            // A blank custom label counts as unset, matching fromJson, which turns a blank
            // "customLabel" into null.
            !customLabel.isNullOrBlank() -> customLabel!!
            kind == ItemKind.CLOCK -> "Uhr"
            kind == ItemKind.SEARCH -> "Suche"
            // An empty stack, or a first entry with a blank label, falls back to "Stack".
            kind == ItemKind.STACK -> stack.firstOrNull()?.label?.takeIf { it.isNotBlank() } ?: "Stack"
            kind == ItemKind.FOLDER -> folderName
            else -> activityName.substringAfterLast('.').ifBlank { packageName }
        }

    /** Schlüssel aus Paket und Activity. */
    val componentKey: String
        get() = "$packageName/$activityName"

    /**
     * Übernimmt x/y/w/h und cellX/cellY/spanX/spanY von [other] in dieses Item,
     * ohne eine neue Instanz zu erzeugen.
     */
    fun copyGeometryFrom(other: HomeItem) {
        // Only frame and grid fields are copied; id, kind, widgetId, dockSlot and stack or folder
        // contents stay as they are.
        xDp = other.xDp
        yDp = other.yDp
        wDp = other.wDp
        hDp = other.hDp
        cellX = other.cellX
        cellY = other.cellY
        spanX = other.spanX
        spanY = other.spanY
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles, so a non-finite dp value makes this throw.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("kind", kind.name)
        put("package", packageName)
        put("activity", activityName)
        // A null label is written as "", which fromJson reads back as null.
        put("customLabel", customLabel ?: "")
        // Float widens to double exactly and fromJson narrows it back, so 72f round-trips as 72f.
        put("x", xDp.toDouble())
        put("y", yDp.toDouble())
        put("w", wDp.toDouble())
        put("h", hDp.toDouble())
        put("cellX", cellX)
        put("cellY", cellY)
        put("spanX", spanX)
        put("spanY", spanY)
        put("widgetId", widgetId)
        put("dockSlot", dockSlot)
        put("fillWidget", fillWidget)
        put("folderName", folderName)
        put("stack", JSONArray().also { a -> stack.forEach { a.put(it.toJson()) } })
        // Folder contents serialize through this same toJson, so nested folders are written
        // recursively.
        put("folder", JSONArray().also { a -> folder.forEach { a.put(it.toJson()) } })
    }

    companion object {
        fun app(packageName: String, activityName: String, label: String? = null): HomeItem =
            HomeItem(packageName = packageName, activityName = activityName, customLabel = label)

        /**
         * Missing fields take the constructor defaults, e.g. no "w" gives 72f and no "widgetId"
         * gives -1. A missing or blank id gets a fresh random UUID on each parse, so that item's
         * id is not stable.
         */
        fun fromJson(o: JSONObject): HomeItem {
            val item = HomeItem(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                kind = ItemKind.from(o.optString("kind")),
                packageName = o.optString("package"),
                activityName = o.optString("activity"),
                customLabel = o.optString("customLabel").ifBlank { null },
                xDp = o.optDouble("x", 0.0).toFloat(),
                yDp = o.optDouble("y", 0.0).toFloat(),
                wDp = o.optDouble("w", 72.0).toFloat(),
                hDp = o.optDouble("h", 92.0).toFloat(),
                cellX = o.optInt("cellX", 0),
                cellY = o.optInt("cellY", 0),
                spanX = o.optInt("spanX", 1),
                spanY = o.optInt("spanY", 1),
                widgetId = o.optInt("widgetId", -1),
                dockSlot = o.optInt("dockSlot", -1),
                fillWidget = o.optBoolean("fillWidget", false),
                folderName = o.optString("folderName", "Ordner"),
            )
            o.optJSONArray("stack")?.let { a ->
                for (i in 0 until a.length()) {
                    // Entries that are not JSON objects are skipped without error.
                    a.optJSONObject(i)?.let { item.stack += StackEntry.fromJson(it) }
                }
            }
            o.optJSONArray("folder")?.let { a ->
                for (i in 0 until a.length()) {
                    a.optJSONObject(i)?.let { item.folder += fromJson(it) }
                }
            }
            return item
        }
    }
}
