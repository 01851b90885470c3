/*
 * Checks under Robolectric that hand-written R references resolve to the named resources, that
 * pdf_application_pdf is declared empty, and that Theme.Analyzer resolves windowBackground to the
 * background color.
 */
package com.syvalin.analyzer

import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test fun handWrittenIdsResolveToTheResourcesWritten() {
        val ctx = RuntimeEnvironment.getApplication()
        val res = ctx.resources
        assertEquals("Analyzer", ctx.getString(R.string.app_name))
        // getResourceName returns package:type/entry, so each assertion pins both the resource
        // type and its entry name.
        assertEquals("com.syvalin.analyzer:style/Theme.Analyzer", res.getResourceName(R.style.Theme_Analyzer))
        assertEquals("com.syvalin.analyzer:xml/file_paths", res.getResourceName(R.xml.file_paths))
        assertEquals("com.syvalin.analyzer:xml/data_extraction_rules", res.getResourceName(R.xml.data_extraction_rules))
        assertEquals("com.syvalin.analyzer:xml/full_backup_rules", res.getResourceName(R.xml.full_backup_rules))
        assertEquals("com.syvalin.analyzer:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher))
        assertEquals("com.syvalin.analyzer:drawable/ic_launcher_foreground", res.getResourceName(R.drawable.ic_launcher_foreground))
        assertEquals("com.syvalin.analyzer:color/ic_launcher_background", res.getResourceName(R.color.ic_launcher_background))
        // Hidden report texts are declared empty, so PdfStrings falls back to the code's own text.
        assertEquals("", ctx.getString(R.string.pdf_application_pdf))
        // A fresh theme with the app style applied, with force set to true, lets the lookup below
        // see that style's values.
        val theme = res.newTheme().apply { applyStyle(R.style.Theme_Analyzer, true) }
        val tv = TypedValue()
        // With resolveRefs true the reference chain is followed, so resourceId names the final
        // color resource rather than an attribute.
        theme.resolveAttribute(android.R.attr.windowBackground, tv, true)
        assertEquals(R.color.background, tv.resourceId)
    }
}
