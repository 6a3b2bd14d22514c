package de.selvotix.launcher.ui

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object DefaultLauncher {
    fun isDefault(context: Context): Boolean {
        // RoleManager is trusted only on API 29+ and when the home role exists. Otherwise the home
        // intent resolution decides.
        if (Build.VERSION.SDK_INT >= 29) {
            val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return rm.isRoleHeld(RoleManager.ROLE_HOME)
            }
        }
        return try {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // With several home apps and no default, this resolves to the system chooser, so the
            // package check fails.
            val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            resolved?.activityInfo?.packageName == context.packageName
        } catch (t: Throwable) {
            false
        }
    }

    /** Intent, der die Rollenabfrage (Bestätigungsdialog) öffnet – falls verfügbar und die Rolle noch nicht gehalten wird. */
    fun roleIntent(context: Context): Intent? {
        // Returns null whenever the dialog cannot be shown or the role is already held, so callers
        // need another path such as openSystemPicker.
        if (Build.VERSION.SDK_INT < 29) return null
        val rm = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager ?: return null
        if (!rm.isRoleAvailable(RoleManager.ROLE_HOME)) return null
        if (rm.isRoleHeld(RoleManager.ROLE_HOME)) return null
        return try {
            rm.createRequestRoleIntent(RoleManager.ROLE_HOME)
        } catch (t: Throwable) {
            null
        }
    }

    /** Asks to become the home app: the role dialog for result where there is one, else the system picker. */
    fun request(activity: Activity) {
        val intent = roleIntent(activity)
        if (intent != null) activity.startActivityForResult(intent, REQUEST_ROLE) else openSystemPicker(activity)
    }

    const val REQUEST_ROLE = 0x5E1

    /**
     * Öffnet einen System-Einstellungs-Screen für die Standard-App-Auswahl (Launcher).
     * Probiert mehrere Intents der Reihe nach und startet nur den ersten, der
     * tatsächlich auflösbar ist.
     */
    fun openSystemPicker(activity: Activity): Boolean {
        val candidates = mutableListOf<Intent>()
        // Candidates run from most specific to least specific, and plain Settings is the last
        // resort.
        candidates.add(Intent(Settings.ACTION_HOME_SETTINGS))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            candidates.add(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        }
        candidates.add(Intent(Settings.ACTION_SETTINGS))

        for (intent in candidates) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resolvable = activity.packageManager
                .resolveActivity(intent, 0) != null
            if (resolvable) {
                return try {
                    activity.startActivity(intent)
                    true
                } catch (t: Throwable) {
                    false
                }
            }
        }
        // Reached only when no candidate resolves.
        return false
    }
}
