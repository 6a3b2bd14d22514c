/*
 * Converts a page, a string id and an ordered HomeItem list, to and from JSON, and hands each item
 * to HomeItem's own conversion.
 */
package de.selvotix.launcher.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class PageModel(
    var id: String = UUID.randomUUID().toString(),
    val items: MutableList<HomeItem> = mutableListOf()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        val arr = JSONArray()
        for (item in items) arr.put(item.toJson())
        put("items", arr)
    }

    companion object {
        fun fromJson(o: JSONObject): PageModel {
            // A missing or blank id gets a fresh random UUID.
            val p = PageModel(id = o.optString("id").ifBlank { UUID.randomUUID().toString() })
            val arr = o.optJSONArray("items") ?: return p
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, and a missing items array gives an
                // empty page.
                val jo = arr.optJSONObject(i) ?: continue
                p.items.add(HomeItem.fromJson(jo))
            }
            return p
        }
    }
}
