package de.selvotix.launcher.data

import android.content.Context
import android.net.Uri

import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.model.LayoutModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Creates and restores launcher backups as JSON.
 */
object BackupManager {
    const val MIME_TYPE = "application/json"

    fun suggestedFileName(): String {
        // The fixed locale keeps the digits independent of the device language. The stamp has
        // minute resolution, so two backups made in the same minute get the same name.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.GERMAN).format(Date())
        return "paleLauncher-backup-$stamp.json"
    }

    fun buildBackup(layout: LayoutRepository, prefs: Prefs): String =
        layout.fullBackupJson(prefs).toString(2)

    fun write(context: Context, uri: Uri, content: String): Boolean = runCatching {
        // "wt" truncates the target, so a shorter backup leaves none of an older file's bytes
        // behind. A null stream returns false.
        context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
            stream.flush()
        } ?: return@runCatching false
        true
    }.getOrDefault(false)

    /**
     * Null when the stream cannot be opened or reading throws.
     */
    fun read(context: Context, uri: Uri): String? =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            }
        }.getOrNull()

    data class RestoreResult(val ok: Boolean, val message: String)

    /**
     * Restores a backup into the given store. The previous pages are permanently replaced.
     * Settings are applied only when the backup contains a settings object.
     */
    fun restore(text: String, layout: LayoutRepository, prefs: Prefs): RestoreResult = runCatching {
        val json = org.json.JSONObject(text)
        val layoutJson = json.optJSONObject("layout")
        if (layoutJson != null) {
            val model = LayoutModel.fromJson(layoutJson)
            // fromJson adds an empty page to a layout without any, so the file's own list is checked.
            if ((layoutJson.optJSONArray("pages")?.length() ?: 0) == 0) {
                return@runCatching RestoreResult(false, "Die Sicherung enthält keine Startseiten.")
            }
            // Settings are applied only after the page check passes, so a backup without pages
            // leaves them untouched.
            json.optJSONObject("settings")?.let(prefs::restoreBackupJson)
            layout.layout = model
            layout.save()
            RestoreResult(true, "Einstellungen und Startseiten wurden wiederhergestellt.")
        } else if (json.has("pages")) {
            // Accept layout-only exports without changing the user's settings.
            val model = LayoutModel.fromJson(json)
            if ((json.optJSONArray("pages")?.length() ?: 0) == 0) {
                return@runCatching RestoreResult(false, "Die Datei enthält keine Startseiten.")
            }
            layout.layout = model
            layout.save()
            RestoreResult(true, "Startseiten wurden wiederhergestellt.")
        } else {
            RestoreResult(false, "Unbekanntes Dateiformat.")
        }
    }.getOrElse {
        RestoreResult(false, "Die Datei konnte nicht gelesen werden.")
    }
}
