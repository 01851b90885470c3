// STAND-IN, not the app's code: Android's PdfDocument renders through Skia's native PDF backend, which Robolectric
// (the host that runs the app here) lacks, so startPage throws "document is closed!". This Robolectric shadow gives
// each page a bitmap that the real Canvas draws into (use GraphicsMode NATIVE) and writes the finished pages out as a
// real PDF with Apache PDFBox, one full-page image a page. The report's own drawing code runs unchanged.
package com.syvalin.analyzer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Twice the page's point size, so that text stays readable in the page image.
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, info)
        current = page to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val open = current
        require(open != null && open.first === page) { "invalid page" }
        finished += page.info to open.second
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        PDDocument().use { doc ->
            for ((info, bitmap) in finished) {
                val box = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val page = PDPage(box).also(doc::addPage)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, box.width, box.height)
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        closed = true
        current = null
        finished.clear()
    }

    private companion object {
        const val SCALE = 2
    }
}
