/*
 * Checks under Robolectric that every R field whose resource still exists resolves to the same id.
 */
package de.selvotix.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    /** Each resource in src/main/res keeps the id of the committed R.java, which the code is compiled with. */
    @Test
    fun resourcesKeepTheCommittedIds() {
        val resources = TestLauncher.app.resources
        var present = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // Style names with dots appear in R with underscores, so they are turned back before
            // the lookup.
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            val id = resources.getIdentifier(name, type.simpleName, TestLauncher.app.packageName)
            // Id 0 means no such resource; those fields are skipped, not failed.
            if (id == 0) continue
            present++
            assertEquals("${type.simpleName}/$name", field.getInt(null), id)
        }
        // Guards against a run where almost no names resolve and nothing is really compared.
        assertTrue(present > 50)
    }
}
