/*
 * Keeps the home screen layout in memory and persists it as JSON in the app's files directory.
 * load replaces the in-memory layout only when the file parses, while reset, import and delete
 * replace it directly. save writes whatever layout currently holds and ignores write errors.
 */
package de.selvotix.launcher.data

import android.content.Context
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import java.io.File
import org.json.JSONObject

class LayoutRepository(context: Context) {
    private val file = File(context.filesDir, "home_layout.json")
    /**
     * Volatile so a layout set on one thread is seen by others; it starts empty until load or a
     * reset fills it.
     */
    @Volatile var layout: LayoutModel = LayoutModel()

    fun load(): LayoutModel? {
        return try {
            if (!file.exists()) null else {
                val text = file.readText()
                if (text.isBlank()) null else LayoutModel.fromJson(JSONObject(text)).also {
                    // A stored layout without pages gets one empty page, whereas importJson
                    // rejects such input instead.
                    if (it.pages.isEmpty()) it.pages.add(PageModel())
                    layout = it
                }
            }
        } catch (_: Throwable) { null }
    }

    fun save() {
        try { file.writeText(layout.toJson().toString()) } catch (_: Throwable) {}
    }

    fun resetToDefault(widthDp: Float, heightDp: Float, apps: List<AppEntry>, prefs: Prefs) {
        layout = DefaultLayoutFactory.create(widthDp, heightDp, apps, prefs)
        save()
    }

    fun deleteSaved() {
        try { file.delete() } catch (_: Throwable) {}
        // Only the in-memory layout is reset; nothing is written until the next save.
        layout = LayoutModel()
    }

    fun exportJson(): String = layout.toJson().toString(2)

    fun importJson(text: String): Boolean =
        try {
            val imported = LayoutModel.fromJson(JSONObject(text))
            if (imported.pages.isEmpty()) false
            else {
                layout = imported
                save()
                true
            }
        } catch (_: Throwable) {
            false
        }

    fun fullBackupJson(prefs: Prefs): JSONObject =
        JSONObject().apply {
            put("app", "selvotix Launcher")
            put("format", 2)
            put("created", System.currentTimeMillis())
            put("settings", prefs.toBackupJson())
            put("layout", layout.toJson())
        }
}
