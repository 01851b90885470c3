/*
 * Draws the visual blocks of the PDF report (header band, verdict and basis cards, sensor bars,
 * sections, tables, signal ranking, radio map, track tiles, channel spectrum, timeline) onto
 * Android PdfDocument pages. Every public block takes a Writer, which owns the open page, its
 * canvas and the vertical cursor y. A block first reserves room with ensure(), which closes the
 * page with its footer and opens a fresh one when the room is missing. It then draws at fixed x
 * positions relative to y and moves the cursor with at() or advance(). Text is passed through
 * sanitizeForPaint and split by breakChunk, and wrapHeight counts lines the same way drawWrapped
 * and Writer.text do, so the height a block reserves matches what it later draws. The caller must
 * end with Writer.finish() to close the last page.
 */
package com.syvalin.analyzer.engine

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.pdf.PdfDocument
import com.syvalin.analyzer.R
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Warstwa wizualna raportu PDF — karty, diagramy, mapa radiowa,
 * oś czasu, stopka. Czysto rysująca: żadnej logiki doboru danych.
 *
 * Wszystkie funkcje piszą przez Writer (stan strony+pozycja) i nie tworzą
 * własnych stron — przełamanie następuje automatycznie przez ensure().
 */
internal object ReportPdfVisual {

    // ── Konfiguracja ────────────────────────────────────────────────────────

    private const val TINY = 8.2f
    /**
     * Point sizes shared by captions and table text; TINY is used for footnotes, legends and the
     * footer.
     */
    private const val SMALL = 9.0f
    private const val BODY = 9.6f
    /** Zbyt długi ciąg bez spacji nie ma gdzie się zawinąć — rozbijamy go
     *  spacją co tyle znaków. */
    private const val MAX_UNBROKEN = 120
    /** Twardy limit długości surowego wejścia rysowania (znaki). */
    private const val MAX_PAINT_INPUT = 100_000

    /**
     * Builds a new anti-aliased text paint on every call, so callers may change its alignment or
     * color without affecting other blocks; the default color is the report ink.
     */
    internal fun paint(size: Float, bold: Boolean = false, color: Int = ReportPdfExporter.INK) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            isFakeBoldText = bold
        }

    /**
     * Baseline-to-baseline step for one wrapped line of this paint, derived by pdfLineHeight from
     * the font's ascent, descent, leading and size; wrapHeight, drawWrapped and Writer.text all
     * advance by this value.
     */
    internal fun rowHeight(p: Paint): Float =
        p.fontMetrics.let { pdfLineHeight(it.ascent, it.descent, it.leading, p.textSize) }

    /**
     * Space a section row needs to stay together: the full wrapped label, one extra row, the value
     * capped at two rows plus 2 points, and 6 points of spacing. With rowH 12 the value part never
     * counts for more than 26, so a long value may continue on the next page while the label and
     * the start of the value stay together.
     */
    private fun rowSpace(label: Paint, labelW: Float, rowH: Float,
                         value: Paint, valueW: Float,
                         labelText: String, valueText: String): Float =
        wrapHeight(labelText, label, labelW) + rowH +
            minOf(wrapHeight(valueText, value, valueW), rowH * 2 + 2f) + 6f

    /**
     * Solid fill paint used for cards, bars, stripes and dots.
     */
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }

    /**
     * Outline paint; the width is in PDF points.
     */
    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = width
    }

    /**
     * Rectangle of the content column, from x 34 to 34 + CONTENT_W, starting at top and spanning
     * height.
     */
    private fun rect(top: Float, height: Float) =
        RectF(34f, top, ReportPdfExporter.CONTENT_W + 34f, height + top)

    /**
     * Rounded card across the full content column: fill first, then an optional 1.2-point outline
     * when lineColor is not null.
     */
    private fun card(c: Canvas, top: Float, height: Float, fillColor: Int,
                     lineColor: Int?, radius: Float = 12f) {
        val r = rect(top, height)
        c.drawRoundRect(r, radius, radius, fill(fillColor))
        if (lineColor != null) c.drawRoundRect(r, radius, radius, stroke(lineColor, 1.2f))
    }

    // ── Nagłówek strony 1 ───────────────────────────────────────────────────

    fun header(w: Writer, appVersion: String, stamp: String) {
        // Draws at fixed page coordinates and never moves the Writer's cursor, so it must be
        // called while the first page is still at its starting y, and the following block is
        // placed below the 104-point band by the caller.
        val c = w.c
        val band = RectF(0f, 0f, 595f, 104f)
        c.drawRect(band, fill(ReportPdfExporter.GRAPHITE))
        // Cyjanowa wstęga ukośna.
        val wash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A linear gradient from the middle of the band to its lower-right corner is drawn
            // over the solid band; CLAMP keeps the end colors beyond the gradient line.
            shader = LinearGradient(
                267.75f, 0f,
                595f, 104f,
                intArrayOf(0x005DE1E6, 0x335DE1E6, 0x000B1015),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawRect(band, wash)
        // A 4-point strip along the bottom edge of the band, y 100 to 104.
        c.drawRect(RectF(0f, 100f, 595f, 104f),
            fill(ReportPdfExporter.CYAN))
        // Znak marki: koncentryczne okręgi radaru.
        val bx = 55f; val by = 46f
        // Brand mark made of three concentric rings and a filled dot, all centered at (55, 46).
        c.drawCircle(bx, by, 17f, stroke(0x555DE1E6, 1.1f))
        c.drawCircle(bx, by, 11f, stroke(0x995DE1E6.toInt(), 1.3f))
        c.drawCircle(bx, by, 5f, stroke(ReportPdfExporter.CYAN, 1.6f))
        c.drawCircle(bx, by, 1.9f, fill(ReportPdfExporter.CYAN))

        // Text column begins right of the mark; 496 points of width remain before a 16-point right
        // margin.
        val x = 83f
        val textW = 595f - 83f - 16f
        // fit measures with a paint of the same size and weight as the one that draws, so the
        // truncation width matches the drawn text.
        c.drawText(
            fit(PdfStrings.get(R.string.pdf_raport_ze_skanu_pomieszczenia, "RAPORT ZE SKANU POMIESZCZENIA"), paint(14.5f, bold = true), textW),
            x, 40f,
            paint(14.5f, bold = true, color = 0xFFEDF3F6.toInt()))
        c.drawText(fit(PdfStrings.get(R.string.pdf_wyniki_obserwacji_srodowiskowych, ""), paint(8.4f, color = 0xFF9FB3C0.toInt()), textW), x, 57f,
            paint(8.4f, color = 0xFF9FB3C0.toInt()))
        // Version and timestamp are fitted into one line at baseline 78 and never wrap.
        c.drawText(fit("report.example $appVersion · Vendor · wygenerowano $stamp",
            paint(8.4f, color = 0xFF9FB3C0.toInt()), textW), x, 78f,
            paint(8.4f, color = 0xFF9FB3C0.toInt()))
    }

    // ── Werdykt: status + rekomendacja ──────────────────────────────────────

    fun verdictCard(w: Writer, content: ReportPdfExporter.Content) {
        // needsAttention picks the accent used for the outline, the left bar and the "what now"
        // heading.
        val accent = if (content.needsAttention) ReportPdfExporter.WARNING else ReportPdfExporter.CYAN
        val title = paint(19f, bold = true, color = ReportPdfExporter.INK)
        val body = paint(10.4f, color = ReportPdfExporter.INK_SOFT)
        val accentText = paint(10.4f, color = ReportPdfExporter.CYAN_SOFT)
        // Text runs from x 56 to 20 points before the right card edge.
        val textW = ReportPdfExporter.CONTENT_W - 40f
        // Card height is the sum of the three wrapped texts plus fixed gaps (30 after the title, 8
        // after the meaning, 40 around the action block), computed before drawing so the card can
        // be outlined first and the text drawn on top.
        val height = wrapHeight(content.verdictTitle, title, textW) + 30f +
            (wrapHeight(content.verdictMeaning, body, textW) + 8f) +
            (wrapHeight(content.verdictAction, accentText, textW) + 40f)
        // Reserving height + 10 keeps the whole card on one page; Writer.text inside the card then
        // finds enough room and does not break the page.
        w.ensure(height + 10f)
        val top = w.y
        card(w.c, top, height, ReportPdfExporter.CARD, accent)
        // pasek akcentu w kolorze statusu
        w.c.drawRoundRect(RectF(34f, top,
            39f, top + height), 2.5f, 2.5f, fill(accent))

        val left = 56f
        // The first baseline of the title is 26 points below the card top.
        w.at(top + 26f)
        w.text(content.verdictTitle, left, title, textW)
        w.advance(6f)
        w.text(content.verdictMeaning, left, body, textW)
        w.advance(14f)
        // Sekcja „co teraz" wyodrębniona osobnym blokiem.
        run {
            // The dark inner block starts 14 points above the current baseline, which is the 14
            // just added by advance, and spans the wrapped action text plus 28 points.
            val blockTop = w.y - 14f
            val inner = textW - 14f
            val innerH = wrapHeight(content.verdictAction, accentText, inner) + 28f
            w.c.drawRoundRect(
                RectF(left - 8f, blockTop,
                    ReportPdfExporter.CONTENT_W + 34f - 14f, innerH + blockTop),
                9f, 9f, fill(ReportPdfExporter.GRAPHITE))
            // The block heading sits 4 points below the current baseline; the action text starts
            // 16 points lower.
            w.c.drawText(PdfStrings.get(R.string.pdf_co_teraz, "CO TERAZ"), left + 4f,
                w.y + 4f, paint(9f, bold = true, color = accent))
            w.advance(16f)
            w.text(content.verdictAction, left + 4f, accentText, inner)
        }
        // The cursor is reset to just below the card from the precomputed height, not from where
        // the text ended, so the next block starts at a fixed offset.
        w.at(top + height + 10f)
    }

    // ── Podstawa wyniku: donat pokrycia ─────────────────────────────────────

    fun basisPanel(w: Writer, basis: ReportPdfExporter.Basis) {
        // Fixed 136-point card; ensure adds 12 for the gap that follows.
        val h = 136f
        w.ensure(h + 12f)
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_podstawa_wyniku, ""),
            50f, top + 19f,
            paint(8.6f, bold = true, color = ReportPdfExporter.CYAN_SOFT))

        // Donat.
        val cx = 104f
        // Donut centered at (104, top + 78) with radius 34 and a 10-point stroke; the full grey
        // track is drawn first and the measured share on top of it.
        val cy = top + 78f
        val r = 34f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        w.c.drawArc(oval, 0f, 360f, false, stroke(ReportPdfExporter.TRACK, 10f))
        // The share is drawn clockwise from 12 o'clock; for example a ratio of 0.25 gives a 90°
        // arc ending at 3 o'clock. Arcs of 0.5° or less are not drawn at all.
        val sweep = basis.ratio * 360f
        if (sweep > 0.5f) w.c.drawArc(oval, -90f, sweep, false, stroke(ReportPdfExporter.CYAN, 10f))
        val big = paint(20f, bold = true, color = ReportPdfExporter.INK).apply {
            textAlign = Paint.Align.CENTER
        }
        val small = paint(8.2f, color = ReportPdfExporter.INK_SOFT).apply {
            textAlign = Paint.Align.CENTER
        }
        // The measured count sits 2 points above the center.
        val bigBaseline = cy - 2f
        // Each lower line starts below the previous line's descent plus the next line's ascent
        // (ascent is negative, so subtracting it moves down), plus 4 or 2 points of gap, so the
        // three centered lines never overlap whatever the font metrics.
        val smallBaseline = bigBaseline + big.fontMetrics.descent -
            small.fontMetrics.ascent + 4f
        val unitBaseline = smallBaseline + small.fontMetrics.descent -
            small.fontMetrics.ascent + 2f
        w.c.drawText("${basis.measured}", cx, bigBaseline, big)
        w.c.drawText("${basis.total}", cx, smallBaseline, small)
        w.c.drawText(PdfStrings.get(R.string.pdf_torow, "torów"), cx, unitBaseline, small)

        // Legenda kolorów.
        var ly = top + 38f
        // Legend column at x 164; rows start 38 points below the card top and are 24 points apart,
        // with the count at +11 and the label at +32.
        val lx = 164f
        listOf(
            Triple(ReportPdfExporter.CYAN, "${basis.measured}",
                PdfStrings.get(R.string.pdf_sprawdzone_wynik_sie_na_nich_opiera_pomiar_lub_r, "sprawdzone — wynik się na nich opiera (pomiar lub realna obserwacja)")),
            Triple(ReportPdfExporter.WARNING, "${basis.unavailable}",
                PdfStrings.get(R.string.pdf_niedostepne_szczego_y_w_raporcie, "niedostępne — szczegóły w raporcie")),
            Triple(ReportPdfExporter.MUTED, "${basis.noData}",
                PdfStrings.get(R.string.pdf_bez_pomiaru_tor_nie_dostarczy_danych, "bez pomiaru — tor nie dostarczył danych")),
        ).forEach { (color, num, label) ->
            w.c.drawCircle(lx, ly - 3f, 3.4f, fill(color))
            w.c.drawText(num, lx + 11f, ly,
                paint(10.5f, bold = true, color = ReportPdfExporter.INK))
            w.c.drawText(label, lx + 32f, ly,
                paint(8.8f, color = ReportPdfExporter.INK_SOFT))
            ly += 24f
        }
        w.c.drawText("Pierścień pokazuje wyłącznie rozkład torów — nie jest oceną zagrożenia.",
            50f, top + h - 13f,
            paint(8.2f, color = ReportPdfExporter.INK_SOFT))
        // The next block starts 14 points below the fixed card.
        w.at(top + h + 14f)
    }

    // ── Wykres pomiarów czujników ───────────────────────────────────────────

    fun sensorChart(w: Writer, sensors: List<ReportPdfExporter.SensorBar>) {
        // An empty list draws nothing, not even the heading.
        if (sensors.isEmpty()) return
        // Room is reserved only for the heading and first row; each row reserves its own height
        // later.
        w.ensure(42f)
        w.advance(4f)
        w.c.drawRect(RectF(34f, w.y, 37f,
            w.y + 12f), fill(ReportPdfExporter.CYAN))
        w.c.drawText(PdfStrings.get(R.string.pdf_wykres_torow_pomiarowych, ""), 44f, w.y + 10f,
            paint(10f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.advance(15f)
        w.c.drawText(PdfStrings.get(R.string.pdf_poziom_w_skali_logarytmicznej_wzgledem_najwyzsze, ""), 44f, w.y + 6f,
            paint(TINY, color = ReportPdfExporter.INK_SOFT))
        w.advance(16f)

        // Right edge of the value column, 6 points inside the content column.
        val right = ReportPdfExporter.CONTENT_W + 34f - 6f
        val labelPaint = paint(8.6f)
        // The value column is as wide as the widest sanitized value text, clamped between 66
        // points and 38% of the content width; wider values wrap inside it.
        val valueCol = sensors.maxOf { labelPaint.measureText(sanitizeForPaint(it.valueText)) }
            .coerceIn(66f, ReportPdfExporter.CONTENT_W * 0.38f)
        val nameCol = 160f
        val barLeft = 212f
        // The bar fills whatever remains between x 212 and the value column, less an 8-point gap.
        val barW = right - valueCol - 8f - barLeft
        val namePaint = paint(8.8f, color = ReportPdfExporter.INK)
        // Each row is at least 16 points high, or the wrapped value height plus 4 when that is
        // taller, so multi-line values push the next row down.
        sensors.forEach { s ->
            val rowH = max(16f, wrapHeight(s.valueText, labelPaint, valueCol) + 4f)
            w.ensure(rowH)
            // nazwa toru w jednym wierszu
            drawLine(w.c, s.label, 44f, w.y + 8f, namePaint, nameCol)
            // pasek + wartość
            val by = w.y + 8f
            // Rows with a value get a grey track and a filled bar; rows without one get a single
            // muted dot in place of the bar.
            if (s.hasValue) {
                w.c.drawRoundRect(RectF(barLeft, by - 6f,
                    barLeft + barW, by + 1f), 3.5f, 3.5f, fill(ReportPdfExporter.TRACK))
                // The level is clamped to 3%..100% of the bar, so a level of 0.01 still shows a
                // 0.03 sliver and levels above 1 never overrun the track.
                val fillW = s.level.coerceIn(0.03f, 1f) * barW
                w.c.drawRoundRect(RectF(barLeft, by - 6f, barLeft + fillW, by + 1f),
                    3.5f, 3.5f, fill(toneColor(s.tone)))
            } else {
                w.c.drawCircle(barLeft + 4f, by - 2.5f, 3f, fill(ReportPdfExporter.MUTED))
            }
            // labelPaint is reused for every row: its color follows the row's tone and its right
            // alignment makes wrapped value lines end at `right`. The column width was measured
            // earlier, and alignment does not change measureText.
            labelPaint.color = toneColor(s.tone)
            labelPaint.textAlign = Paint.Align.RIGHT
            drawWrapped(w.c, s.valueText, right, by, labelPaint, valueCol)
            w.advance(rowH)
        }
        w.advance(12f)
    }

    // ── Sekcja: karta z wierszami ───────────────────────────────────────────

    fun sectionBlock(w: Writer, section: ReportPdfExporter.Section) {
        // Labels are bold SMALL text 20 points narrower than the content column; values are
        // regular text 26 points narrower.
        val labelPaint = paint(SMALL, bold = true, color = ReportPdfExporter.INK)
        val valuePaint = paint(SMALL, color = ReportPdfExporter.INK_SOFT)
        val labelW = ReportPdfExporter.CONTENT_W - 20f
        val valueW = ReportPdfExporter.CONTENT_W - 26f
        val rowH = rowHeight(valuePaint)
        // Reserves the 25-point heading plus the first row's space, so a section heading never
        // ends up alone at the bottom of a page.
        w.ensure(25f +
            (section.rows.firstOrNull()?.let {
                rowSpace(labelPaint, labelW, rowH, valuePaint, valueW, it.label, it.value)
            } ?: 0f))
        w.advance(6f)
        // 3 × 12 accent tick left of the title, matching the other section headings.
        w.c.drawRect(RectF(34f, w.y,
            37f, w.y + 12f), fill(ReportPdfExporter.CYAN))
        val titlePaint = paint(11.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT)
        w.c.drawText(fit(section.title, titlePaint, ReportPdfExporter.CONTENT_W - 14f),
            44f, w.y + 10f, titlePaint)
        w.advance(19f)
        val labelRowH = rowHeight(labelPaint)
        // Each row reserves rowSpace before drawing. drawWrapped does not break pages, so the
        // wrapped label depends on this reservation.
        section.rows.forEach { row ->
            w.ensure(rowSpace(labelPaint, labelW, rowH, valuePaint, valueW,
                row.label, row.value))
            val top = w.y
            // drawWrapped returns the baseline one label row below the last label line.
            val labelEnd = drawWrapped(w.c, row.label, 44f,
                top + labelRowH, labelPaint, labelW)
            // Converts that position into the first value baseline: last label baseline + value
            // row + 2. For example, with labelRowH 12 and rowH 11, a one-line label at top + 12
            // returns top + 24, and the value starts at top + 25.
            w.at(labelEnd + rowH - labelRowH + 2f)
            w.text(row.value, 50f, valuePaint, valueW)
            w.advance(6f)
        }
        w.advance(4f)
    }

    /**
     * Lists warnings as separate cards under a heading; an empty list draws nothing.
     */
    fun disclaimersBlock(w: Writer, disclaimers: List<String>) {
        if (disclaimers.isEmpty()) return
        // 48 points keeps the heading together with at least part of the first card.
        w.ensure(48f)
        w.advance(6f)
        w.c.drawRect(RectF(34f, w.y, 37f,
            w.y + 12f), fill(ReportPdfExporter.WARNING))
        w.c.drawText(PdfStrings.get(R.string.pdf_zastrzezenia_przeczytaj_przed_wyciagnieciem_wnio, ""), 44f, w.y + 10f,
            paint(9.4f, bold = true, color = ReportPdfExporter.INK))
        w.advance(18f)
        val body = paint(8.6f, color = ReportPdfExporter.INK_SOFT)
        val textW = ReportPdfExporter.CONTENT_W - 30f
        // One card per disclaimer, each reserving its own height plus 8, so a card is never split
        // across pages.
        disclaimers.forEach { d ->
            val h = wrapHeight(d, body, textW) + 18f
            // The card is the wrapped text height plus 18. The text starts at top + 14 and, after
            // the 9-point advance, the cursor lands 3 points below the card bottom: with two lines
            // of 12, the card ends at top + 44 and y becomes top + 47.
            w.ensure(h + 8f)
            val top = w.y
            card(w.c, top, h, ReportPdfExporter.WARN_BG, null)
            // 4-point warning stripe along the left edge of the card.
            w.c.drawRect(RectF(34f, top, 38f,
                top + h), fill(ReportPdfExporter.WARNING))
            w.at(top + 14f)
            w.text(d, 49f, body, textW)
            w.advance(9f)
        }
    }

    // ── Wnioski i zalecenia ─────────────────────────────────────────────────

    fun conclusionsBlock(w: Writer, content: ReportPdfExporter.Content) {
        // Builds a summary card from the verdict and track counts, a numbered list of advice and a
        // closing card.
        val b = content.basis
        w.ensure(34f)
        w.advance(6f)
        w.c.drawRect(RectF(34f, w.y, 37f,
            w.y + 12f), fill(ReportPdfExporter.CYAN))
        w.c.drawText(PdfStrings.get(R.string.pdf_wnioski_koncowe_i_zalecenia, "WNIOSKI KOŃCOWE I ZALECENIA"), 44f, w.y + 10f,
            paint(11.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.advance(19f)

        // The summary card's outline and left bar use the warning color when the content needs
        // attention, otherwise the success color.
        val status = if (content.needsAttention) ReportPdfExporter.WARNING else ReportPdfExporter.SUCCESS
        // Werdykt + podstawa pomiarowa.
        val basisLine = buildString {
            append(content.verdictTitle.trimEnd(*charArrayOf()))
            append(". ")
            append("${b.measured}${b.total} torów pomiarowych")
            // Unavailable tracks and tracks without data are mentioned only when their counts are
            // above zero; the parts are joined with "; " inside parentheses.
            val parts = buildList {
                if (b.unavailable > 0) add(
                    "${b.unavailable} niedostępnych (brak uprawnień lub sprzętu)")
                if (b.noData > 0) add("${b.noData}")
            }
            if (parts.isNotEmpty()) append(" (${parts.joinToString("; ")}). ") else append(". ")
            if (content.verdictMeaning.isNotBlank()) append(content.verdictMeaning)
        }
        val ePara = paint(9f, color = ReportPdfExporter.INK_SOFT)
        val eMeasure = ReportPdfExporter.CONTENT_W - 36f
        // The card is the wrapped summary height plus 26. Text starts 16 points below the card top
        // at x 50, and the cursor is set 12 points below the card afterwards.
        val eH = wrapHeight(basisLine, ePara, eMeasure) + 26f
        w.ensure(eH + 8f)
        val eTop = w.y
        card(w.c, eTop, eH, ReportPdfExporter.CARD, status)
        w.c.drawRoundRect(RectF(34f, eTop,
            38f, eTop + eH), 2f, 2f, fill(status))
        w.at(eTop + 16f)
        w.text(basisLine, 50f, ePara, eMeasure)
        w.at(eTop + eH + 12f)

        // Tracks that gave no result, whether unavailable or without data, add an extra bullet
        // about limitations when their total is above zero.
        val missed = b.unavailable + b.noData
        val bullets = buildList {
            // The verdict action is listed first only when it is not blank; the remaining advice
            // bullets are always present.
            if (content.verdictAction.isNotBlank()) add(content.verdictAction)
            add(PdfStrings.get(R.string.pdf_wynik_opisuje_te_sesje_pomiarowa_powtorz_skan_w_, "Wynik opisuje tę sesję pomiarową — powtórz skan w innym czasie, żeby potwierdzić obraz."))
            if (missed > 0) add(
                "Sprawdź opis ograniczeń — $missed ${toryWord(missed)} bez danych. Powtórzenie skanu uzupełni pomiar na torach dostępnych; zakres sprzętowy telefonu opisuje osobna sekcja.")
            add(PdfStrings.get(R.string.pdf_wykonaj_pomiar_porownawczy_w_zaufanym_otoczeniu_, "Wykonaj pomiar porównawczy w zaufanym otoczeniu — różnica między miejscami mówi więcej niż pojedynczy odczyt."))
            add("Powtarzaj skan o różnych porach — sprzęt nadzoru bywa aktywny okresowo, więc kolejne pomiary zwiększają szansę uchwycenia jego pracy.")
            add("Przy uzasadnionym podejrzeniu zleć profesjonalny sweep TSCM — telefon obejmuje kanały i urządzenia Wi-Fi/Bluetooth; analizator widma i detekcja ukrytych nadajników radiowych uzupełniają ten obraz.")
        }
        val bPara = paint(9f, bold = true, color = ReportPdfExporter.CYAN)
        val bBody = paint(9f, color = ReportPdfExporter.INK)
        // The row height of the body paint sets both the number baseline and the first text
        // baseline of each bullet.
        val bRowH = rowHeight(bBody)
        val bMeasure = ReportPdfExporter.CONTENT_W - 40f
        val foot = paint(9f, color = ReportPdfExporter.CYAN_SOFT)
        // Height of the closing card, computed before the bullets so the last bullet can reserve
        // room for it as well.
        val footH = wrapHeight("",
            foot, ReportPdfExporter.CONTENT_W - 30f) + 16f
        // Each bullet reserves its wrapped height plus one row and 8 points. The last bullet also
        // reserves the closing card and its gap, so the final bullet and the card are not
        // separated by a page break.
        bullets.forEachIndexed { i, text ->
            // ostatni punkt rezerwuje też miejsce na kartę stopki
            val h = wrapHeight(text, bBody, bMeasure) + bRowH + 8f +
                (if (i == bullets.lastIndex) footH + 8f else 0f)
            w.ensure(h)
            val pTop = w.y
            // The number is drawn at x 44 and the text at x 64, both on the same first baseline.
            w.c.drawText("${i + 1}.", 44f, pTop + bRowH,
                bPara)
            w.at(pTop + bRowH)
            w.text(text, 64f, bBody, bMeasure)
            w.advance(6f)
        }

        // Reserves the closing card again in case the last bullet wrapped further than estimated.
        w.ensure(footH + 8f)
        val fTop = w.y
        card(w.c, fTop, footH, ReportPdfExporter.CARD, ReportPdfExporter.CYAN)
        w.at(fTop + 12f)
        w.text(
            "",
            48f, foot, ReportPdfExporter.CONTENT_W - 30f)
        // The cursor moves 4 points below the card and then 4 more, for 8 points before the next
        // block.
        w.at(fTop + footH + 4f)
        w.advance(4f)
    }

    /** Forma liczebnikowa słowa „tor". */
    private fun toryWord(n: Int): String = when {
        n == 1 -> ""
        // Polish plural for counts ending in 2–4, except the teens: 22 gives "tory", while 12 and
        // 25 give "torów".
        n % 10 in 2..4 && n % 100 !in 12..14 -> "tory"
        else -> "torów"
    }

    /** Rysuje tekst zawijany wierszami od linii bazowej [startY]; zwraca linię
     *  bazową za ostatnim wierszem. */
    private fun drawWrapped(c: Canvas, value: String, x: Float, startY: Float,
                            p: Paint, width: Float): Float {
        // Draws directly on the canvas with no ensure(), so callers must have reserved the height,
        // usually from wrapHeight with the same text, paint and width.
        var baseline = startY
        val safe = sanitizeForPaint(value)
        // Blank text or an unusable text size draws nothing and returns startY unchanged.
        if (safe.isBlank() || p.textSize <= 0f || p.textSize.isInfinite() || p.textSize.isNaN()) return baseline
        // A width below 1 point is raised to 1, so breakText always gets a positive limit.
        val w = width.coerceAtLeast(1f)
        val rowH = rowHeight(p)
        // Explicit newlines start new paragraphs; an empty paragraph still takes one row, as in
        // wrapHeight.
        for (paragraph in safe.split('\n')) {
            var rest = paragraph.trimStart()
            if (rest.isEmpty()) { baseline += rowH; continue }
            while (rest.isNotEmpty()) {
                // Each pass draws the characters up to `end` and drops leading spaces from the
                // rest, so a line never starts with the space it was broken at.
                val end = breakChunk(p, rest, w)
                c.drawText(rest.substring(0, end), x, baseline, p)
                rest = rest.substring(end).trimStart()
                baseline += rowH
            }
        }
        // Returned baseline is one row below the last drawn line, ready for the next line.
        return baseline
    }

    /** Koniec kolejnego wiersza: ile znaków mieści się w szerokości, po
     *  korekcie miejsca łamania przez [pdfWrapEnd]. */
    private fun breakChunk(p: Paint, rest: String, width: Float): Int =
        pdfWrapEnd(rest, p.breakText(rest, true, width.coerceAtLeast(1f), null))

    // ── Tabele rekordów ─────────────────────────────────────────────────────

    private fun colX(table: ReportPdfExporter.Table, x0: Float, contentW: Float, cols: Int, col: Int): Float {
        // Sums the width fractions of all columns left of `col` and scales them by contentW; a
        // missing fraction counts as an equal share 1/cols. For example, widths [0.5] with 3
        // columns put column 2 at 0.5 + 1/3 ≈ 0.833 of the width.
        var x = 0f
        for (i in 0 until col) x += table.widths.getOrElse(i) { 1f / cols }
        return x0 + contentW * x
    }

    /**
     * Same fallback as colX: a column with no width entry gets 1/cols of contentW.
     */
    private fun colW(contentW: Float, t: ReportPdfExporter.Table, cols: Int, col: Int): Float =
        contentW * t.widths.getOrElse(col) { 1f / cols }

    /**
     * Maps a row or bar tone to its text and fill color; the when is exhaustive over the four
     * tones.
     */
    private fun toneColor(tone: ReportPdfExporter.Tone): Int = when (tone) {
        ReportPdfExporter.Tone.OK -> ReportPdfExporter.CYAN_SOFT
        ReportPdfExporter.Tone.WARN -> ReportPdfExporter.WARNING
        ReportPdfExporter.Tone.CRIT -> ReportPdfExporter.DANGER
        ReportPdfExporter.Tone.MUTED -> ReportPdfExporter.MUTED
    }

    /** Wysokość (punkty) wymagana przez tekst zawijany jak w [drawWrapped],
     *  ale bez rysowania. Pusty akapit też zajmuje wiersz. */
    private fun wrapHeight(value: String, p: Paint, width: Float): Float {
        // Must stay in step with drawWrapped and Writer.text: same sanitizing, width floor,
        // paragraph split, breakChunk and trimStart, so the counted lines equal the drawn ones.
        val safe = sanitizeForPaint(value)
        // Blank text or an unusable size reports 12.5 points, the same amount Writer.text advances
        // for blank text.
        if (safe.isBlank() || p.textSize <= 0f ||
            p.textSize.isInfinite() || p.textSize.isNaN()) return 12.5f
        val w = width.coerceAtLeast(1f)
        val rowH = rowHeight(p)
        var lines = 0
        for (paragraph in safe.split('\n')) {
            var rest = paragraph.trimStart()
            if (rest.isEmpty()) { lines++; continue }
            while (rest.isNotEmpty()) {
                val end = breakChunk(p, rest, w)
                lines++
                rest = rest.substring(end).trimStart()
            }
        }
        // Line count times row height plus 2 points of slack; for example 3 lines of 12 points
        // give 38.
        return lines * rowH + 2f
    }

    /**
     * Tekst wyczyszczony do bezpiecznego rysowania na kanwie: wejście
     * przycięte do [MAX_PAINT_INPUT] znaków, osierocone połówki par
     * zastępczych i znaki sterujące usunięte, \r i \t zamienione na spację,
     * a ciągi bez spacji dłuższe niż [MAX_UNBROKEN] rozbite spacją.
     */
    internal fun sanitizeForPaint(value: String): String {
        // Empty input is returned as is, before any copying.
        if (value.isEmpty()) return value
        val capped = value.length > MAX_PAINT_INPUT
        // Input longer than 100,000 characters is cut to that length first, so the loops below are
        // bounded.
        val base = if (capped) value.substring(0, MAX_PAINT_INPUT) else value
        val sb = StringBuilder(base.length)
        var i = 0
        while (i < base.length) {
            val c = base[i]
            // A high surrogate is kept only together with the low surrogate that follows it; an
            // unpaired one is dropped and the scan moves on by one character.
            if (c.isHighSurrogate()) {
                val lo = if (i + 1 < base.length) base[i + 1] else '\u0000'
                if (lo.isLowSurrogate()) { sb.append(c).append(lo); i += 2 } else i++
                continue
            }
            // A low surrogate reaching this point has no high half before it and is dropped.
            if (c.isLowSurrogate()) { i++; continue }
            when {
                // Newlines survive as paragraph breaks, carriage returns and tabs become spaces,
                // and any other ISO control character is removed.
                c == '\n' -> sb.append('\n')
                c == '\r' || c == '\t' -> sb.append(' ')
                c.isISOControl() -> { }
                else -> sb.append(c)
            }
            i++
        }
        // Domknij nieprzerwane ciągi spacją, żeby łamanie wierszy miało punkt podziału.
        val joined = StringBuilder(sb.length + 16)
        // Counts non-space, non-newline characters since the last break opportunity.
        var run = 0
        for (ch in sb) {
            // When 120 such characters have passed, a space is inserted before the next one. A
            // 250-character token becomes 120 characters, a space, 120 characters, a space and 10
            // characters. A low surrogate is never preceded by an inserted space, so a pair may
            // push a run to 121.
            if (ch == '\n' || ch == ' ') run = 0 else {
                // A low surrogate stays with its high half.
                if (run >= MAX_UNBROKEN && !ch.isLowSurrogate()) {
                    joined.append(' ')
                    run = 0
                }
                run++
            }
            joined.append(ch)
        }
        // The appended suffix is added only when the input was cut at the cap.
        if (capped) joined.append("")
        return joined.toString()
    }

    /**
     * Single-line text cut to width with fit; used where wrapping would break a fixed layout.
     */
    private fun drawLine(c: Canvas, value: String, x: Float, y: Float, p: Paint, width: Float) {
        c.drawText(fit(value, p, width), x, y, p)
    }

    /** Przycina tekst do szerokości kolumny, ucinając zawsze cały ostatni
     *  kodpunkt (bez rozcinania pary zastępczej). */
    private fun fit(text: String, p: Paint, width: Float): String {
        // Text is sanitized before measuring, so the measured and drawn strings are the same.
        val safe = sanitizeForPaint(text)
        // A non-positive width or an unusable text size yields an empty string rather than a
        // measurement.
        if (width <= 0f || p.textSize <= 0f || p.textSize.isInfinite() || p.textSize.isNaN()) return ""
        if (p.measureText(safe) <= width) return safe
        var s = safe
        // Removes one code point at a time from the end (two chars for a surrogate pair) until the
        // shortened text with the suffix fits the width or nothing is left.
        while (s.isNotEmpty() && p.measureText(s + "") > width) {
            s = if (Character.isLowSurrogate(s.last()) && s.length >= 2 &&
                Character.isHighSurrogate(s[s.length - 2])) s.dropLast(2) else s.dropLast(1)
        }
        return s + ""
    }

    // ── Mapa sygnałów: ranking + diagram radarowy ───────────────────────────

    /** Kolor znacznika: pasmo Wi-Fi albo rodzaj Bluetooth. */
    internal fun markColor(o: DeviceObservation): Int = when (o.transport) {
        // Wi-Fi color follows the frequency: 2400–2500 MHz, 5150–5895 MHz and 5925–7125 MHz select
        // the 2.4, 5 and 6 GHz band colors; an unknown or out-of-range frequency is muted.
        // Bluetooth colors depend only on the transport.
        RadioTransport.WIFI -> when (o.frequencyMhz) {
            null -> ReportPdfExporter.MUTED
            in 2400..2500 -> ReportPdfExporter.BAND_24
            in 5150..5895 -> ReportPdfExporter.BAND_5
            in 5925..7125 -> ReportPdfExporter.BAND_6
            else -> ReportPdfExporter.MUTED
        }
        RadioTransport.BLE -> ReportPdfExporter.BAND_BLE
        RadioTransport.CLASSIC -> ReportPdfExporter.BAND_CLASSIC
    }

    /**
     * Legend entries in the order used by signalRanking and networkMap; colors match markColor.
     */
    private fun bandLegend(): List<Pair<String, Int>> = listOf(
        "" to ReportPdfExporter.BAND_24,
        "" to ReportPdfExporter.BAND_5,
        "" to ReportPdfExporter.BAND_6,
        "Bluetooth LE" to ReportPdfExporter.BAND_BLE,
        "" to ReportPdfExporter.BAND_CLASSIC,
    )

    /**
     * Lays entries out on one row starting at x 50, each a 2.8-point dot followed by its label,
     * with x moving by the label width plus 14; the row does not wrap.
     */
    private fun legend(w: Writer, items: List<Pair<String, Int>>) {
        val p = paint(TINY, color = ReportPdfExporter.INK_SOFT)
        var x = 50f
        for ((label, color) in items) {
            w.c.drawCircle(x, w.y + 2.8f, 2.8f, fill(color))
            w.c.drawText(label, x + 7f, w.y + 7f, p)
            x += p.measureText(label) + 14f
        }
    }

    /** RSSI → udział w skali -100..-30 dBm (brak odczytu = 0). */
    private fun rssiRatio(rssi: Int?): Float {
        // A missing reading and the -127 value both give 0.
        if (rssi == null || rssi == -127) return 0f
        // Linear map of -100..-30 dBm to 0..1, clamped to 0.02..1: -65 dBm gives 0.5, -30 or
        // stronger gives 1, and -110 gives 0.02, so any real reading shows a visible bar.
        return ((rssi + 100f) / 70f).coerceIn(0.02f, 1f)
    }

    /** RSSI jako słupek proporcjonalny (-100..-30 dBm → 0..1), w kolorze pasma. */
    fun signalRanking(w: Writer, devices: List<ObservedDevice>, maxRows: Int = 12) {
        // An empty list draws nothing.
        if (devices.isEmpty()) return
        // Strongest first. Null RSSI values sort below all numbers, so devices without a reading
        // come last and are the first to be cut by maxRows.
        val sorted = devices.sortedByDescending { it.observation.rssiDbm }.take(maxRows)
        // 14.5 points per row plus 42 for the headings and 15 for the legend; with 12 rows the
        // card is 231 points high.
        val h = sorted.size * 14.5f + 42f + 15f
        w.ensure(h + 10f)
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_si_a_odbioru_ranking, "SIŁA ODBIORU — RANKING"), 50f, top + 19f,
            paint(10.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.c.drawText("",
            50f, top + 34f,
            paint(8.2f, color = ReportPdfExporter.INK_SOFT))

        var y = top + 42f
        val barX = 214f
        // Bars start at x 214 and stop 48 points short of the right-hand dBm column.
        val barW = ReportPdfExporter.CONTENT_W - 32f - 164f - 48f
        for (row in sorted) {
            val color = markColor(row.observation)
            val name = shortAlias(row.alias) + " " + row.observation.name.ifBlank { "" }
            drawLine(w.c, name, 50f, y + 4f,
                paint(SMALL, color = ReportPdfExporter.INK), 156f)
            w.c.drawRoundRect(RectF(barX, y - 4f, barX + barW, y + 3f),
                3.5f, 3.5f, fill(ReportPdfExporter.TRACK))
            val ratio = rssiRatio(row.observation.rssiDbm)
            val bar = RectF(barX, y - 4f, barX + barW * ratio, y + 3f)
            // Cached or rejected observations are drawn as an outline of the same length instead
            // of a solid bar.
            if (row.observation.fromSystemCache || row.observation.scanRejected) {
                w.c.drawRoundRect(bar, 3.5f, 3.5f, stroke(color, 1.3f))
            } else {
                w.c.drawRoundRect(bar, 3.5f, 3.5f, fill(color))
            }
            // RSSI is right-aligned 16 points inside the card edge; a missing value prints "brak".
            w.c.drawText(row.observation.rssiDbm?.toString() ?: "brak",
                ReportPdfExporter.CONTENT_W + 34f - 16f, y + 4f,
                paint(SMALL, bold = true, color = ReportPdfExporter.INK).apply {
                    textAlign = Paint.Align.RIGHT
                })
            y += 14.5f
        }
        // The legend baseline is placed 12 points above the card bottom, inside the space reserved
        // for it.
        w.at(top + h - 15f + 3f)
        legend(w, bandLegend())
        w.at(top + h + 6f)
    }

    /**
     * Schematyczny diagram otoczenia radiowego. Kąt jest umowny, odległość od
     * środka zależy wyłącznie od RSSI.
     */
    fun networkMap(w: Writer, devices: List<ObservedDevice>, maxNodes: Int = 10) {
        // Fixed 280-point card; the diagram is on the right and the numbered list on the left.
        if (devices.isEmpty()) return
        val radius = 84f
        val h = 280f
        w.ensure(h + 10f)
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_mapa_otoczenia_radiowego, "MAPA OTOCZENIA RADIOWEGO"), 50f, top + 20f,
            paint(10.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.c.drawText(PdfStrings.get(R.string.pdf_kat_jest_schematyczny_diagram_pokazuje_wy_acznie, "Kąt jest schematyczny — diagram pokazuje WYŁĄCZNIE siłę odbioru i przynależność do sieci."), 50f,
            top + 34f, paint(TINY, color = ReportPdfExporter.INK_SOFT))

        // Diagram po prawej, lista węzłów w lewej kolumnie.
        val cx = ReportPdfExporter.CONTENT_W * 0.72f + 34f
        // Diagram center sits 132 points below the card top; guide rings at radii 84, 56 and 28
        // surround the phone marker.
        val cy = top + 44f + 88f
        w.c.drawCircle(cx, cy, radius, stroke(0x2233475A, 0.9f))
        w.c.drawCircle(cx, cy, 56f, stroke(0x2233475A, 0.9f))
        w.c.drawCircle(cx, cy, 28f, stroke(0x2233475A, 0.9f))
        w.c.drawCircle(cx, cy, 11f, fill(ReportPdfExporter.CARD))
        w.c.drawCircle(cx, cy, 11f, stroke(ReportPdfExporter.CYAN, 1.6f))
        w.c.drawCircle(cx, cy, 3f, fill(ReportPdfExporter.CYAN))
        w.c.drawText(PdfStrings.get(R.string.pdf_ten_telefon, "TEN TELEFON"), cx, cy + 24f,
            paint(8.4f, bold = true, color = ReportPdfExporter.INK).apply {
                textAlign = Paint.Align.CENTER
            })

        // Same ordering as signalRanking, so node numbers follow signal strength; extra counts the
        // devices left out by maxNodes.
        val sorted = devices.sortedByDescending { it.observation.rssiDbm }
        val shown = sorted.take(maxNodes)
        val extra = sorted.size - shown.size
        val n = shown.size
        // Nodes are spread evenly around the circle; the guard avoids dividing by zero when
        // maxNodes leaves no nodes.
        val step = if (n == 0) 0f else 360f / n
        shown.forEachIndexed { i, row ->
            val angle = Math.toRadians((i * step - 90f).toDouble())
            // Angles start at -90° (12 o'clock) and grow clockwise because the canvas y axis
            // points down. Distance shrinks with signal: r = 84 − ratio × 62, so -30 dBm sits at
            // 22, -65 dBm at 53 and a missing reading on the outer ring at 84.
            val r = radius - rssiRatio(row.observation.rssiDbm) * (radius - 22f)
            val px = (r * cos(angle)).toFloat() + cx
            val py = cy + (r * sin(angle)).toFloat()
            val color = markColor(row.observation)
            // linia ciągła = bieżący punkt dostępu, przerywana = pozostałe
            if (row.observation.wifiRelation == WifiRelation.CURRENT_AP) {
                w.c.drawLine(cx, cy, px, py, stroke(color, 1.4f))
            } else {
                w.c.drawLine(cx, cy, px, py, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; this.color = 0x5533475A
                    strokeWidth = 0.7f
                    pathEffect = DashPathEffect(floatArrayOf(3f, 4f), 0f)
                })
            }
            // węzeł = kolor pasma; pamięć systemu = kontur
            val rad = rssiRatio(row.observation.rssiDbm) * 3.4f + 3f
            // Node radius grows from 3 to 6.4 points with the signal; cached or rejected
            // observations are drawn as a colored outline over a card-colored fill.
            if (row.observation.fromSystemCache || row.observation.scanRejected) {
                w.c.drawCircle(px, py, rad, fill(ReportPdfExporter.CARD))
                w.c.drawCircle(px, py, rad, stroke(color, 1.3f))
            } else {
                w.c.drawCircle(px, py, rad, fill(color))
            }
            // Names are sanitized and then cut to 16 chars without splitting a surrogate pair.
            val tag = sanitizeForPaint(row.observation.name.ifBlank { "" }).safeTake(16)
            val tagPaint = paint(8f, bold = row.observation.wifiRelation == WifiRelation.CURRENT_AP,
                color = ReportPdfExporter.INK).apply { textAlign = Paint.Align.CENTER }
            // Node numbers are written on a ring 25 points outside the outer circle, at the same
            // angle as the node.
            val ring = radius + 25f
            val lx = (ring * cos(angle)).toFloat() + cx
            val ly = (sin(angle) * ring).toFloat() + cy
            w.c.drawText("${i + 1}", lx, ly + 2.4f, tagPaint)

            // Opis węzła w lewej kolumnie.
            val rowY = top + 58f + i * 14f
            // List rows start 58 points below the card top and are 14 points apart; with the
            // default 10 nodes the last row is at top + 184.
            w.c.drawText("${i + 1}.", 50f, rowY,
                paint(8f, bold = true, color = color))
            val info = tag + "" + (row.observation.rssiDbm?.toString() ?: "")
            drawLine(w.c, info, 68f, rowY,
                paint(8f, color = ReportPdfExporter.INK),
                203f)
        }
        // Legend and footnote sit in the bottom 40 points of the card, so they are below the list
        // and the diagram.
        w.at(top + h - 40f)
        legend(w, bandLegend())
        w.at(top + h - 26f)
        val footnote = buildString {
            append("Węzły pokazane: ${shown.size}")
            // The full device count is added only when some devices were left out.
            if (extra > 0) append("${sorted.size} (najsilniejsze; pełna lista w tabelach poniżej)")
            append(PdfStrings.get(R.string.pdf_promien_rosnie_ze_spadkiem_sygna_u_kontur_wpis_z, ". Promień rośnie ze spadkiem sygnału. Kontur = wpis z pamięci systemu."))
        }
        drawWrapped(w.c, footnote, 50f, w.y + 10f,
            paint(TINY, color = ReportPdfExporter.INK_SOFT), ReportPdfExporter.CONTENT_W - 32f)
        w.at(top + h + 10f)
    }

    // ── KPI strip (pasek kafelków) ──────────────────────────────────────────

    fun kpiStrip(w: Writer, items: List<Triple<String, String, Int>>) {
        // An empty list draws nothing; the tiles share the content width equally.
        if (items.isEmpty()) return
        val h = 74f
        w.ensure(h + 10f)
        val top = w.y
        val n = items.size
        val gap = 7f
        // Each tile is the content width minus (n − 1) gaps of 7, divided by n; for 4 items three
        // gaps of 7 are subtracted, and the last tile ends exactly at the right content edge.
        val cellW = (ReportPdfExporter.CONTENT_W - (n - 1) * gap) / n
        items.forEachIndexed { i, (value, label, color) ->
            val x = i * (cellW + gap) + 34f
            w.c.drawRoundRect(RectF(x, top, x + cellW, top + h), 8f, 8f,
                fill(ReportPdfExporter.CARD))
            w.c.drawRoundRect(RectF(x, top, x + cellW, top + h), 8f, 8f,
                stroke(ReportPdfExporter.CARD_LINE, 1f))
            // 3-point colored stripe on the tile's left edge.
            w.c.drawRect(RectF(x, top, x + 3f, top + h), fill(color))
            // The value is drawn at 23 points without truncation; only the label is fitted to the
            // tile width minus 22.
            w.c.drawText(value, x + 13f, top + 31f,
                paint(23f, bold = true, color = ReportPdfExporter.INK))
            drawLine(w.c, label, x + 13f, top + 51f,
                paint(TINY, color = ReportPdfExporter.INK_SOFT), cellW - 22f)
        }
        w.at(top + h + 8f)
    }

    // ── Gauge ryzyka (półokrąg) ─────────────────────────────────────────────

    fun scoreGauge(w: Writer, score: Int, level: String, note: String) {
        // Fixed 128-point card with a half-ring gauge on the left and level and note text on the
        // right.
        val h = 128f
        w.ensure(h + 10f)
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_wskaznik_anomalii, ""), 50f, top + 17f,
            paint(9f, bold = true, color = ReportPdfExporter.CYAN_SOFT))

        val cx = 104f
        // The half ring is centered 44 points above the card bottom with radius 44, so its top
        // reaches 40 points below the card top.
        val cy = top + h - 44f
        val r = 44f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = ReportPdfExporter.TRACK
            strokeWidth = 9f
            strokeCap = Paint.Cap.ROUND
        }
        // Starts at 180° (9 o'clock) and sweeps 180° over the top to 3 o'clock; round caps soften
        // both ends.
        w.c.drawArc(oval, 180f, 180f, false, arcPaint)
        // The score is read on a 0..100 scale and clamped. 0.66 and above is danger, 0.33 and
        // above is warning, anything lower is success. For example, a score of 50 gives a warning
        // arc ending at 12 o'clock.
        val frac = (score / 100f).coerceIn(0f, 1f)
        val color = when {
            frac >= 0.66f -> ReportPdfExporter.DANGER
            frac >= 0.33f -> ReportPdfExporter.WARNING
            else -> ReportPdfExporter.SUCCESS
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
            strokeWidth = 9f
            strokeCap = Paint.Cap.ROUND
        }
        w.c.drawArc(oval, 180f, frac * 180f, false, valuePaint)
        // The number is printed unclamped, so a score above 100 still shows its value while the
        // arc stays full.
        w.c.drawText("$score", cx, cy - 4f,
            paint(24f, bold = true, color = ReportPdfExporter.INK).apply {
                textAlign = Paint.Align.CENTER
            })
        w.c.drawText("/100", cx, cy + 13f,
            paint(10.5f, bold = true, color = ReportPdfExporter.INK_SOFT).apply {
                textAlign = Paint.Align.CENTER
            })
        w.c.drawText(level, 164f, top + 54f,
            paint(13.5f, bold = true, color = color))
        w.at(top + 64f)
        // The note wraps right of the gauge without page breaks; its height fits inside the fixed
        // card only as long as it is short.
        drawWrapped(w.c, note, 164f, w.y + 10f,
            paint(SMALL, color = ReportPdfExporter.INK_SOFT),
            ReportPdfExporter.CONTENT_W - 146f)
        w.at(top + h + 6f)
    }

    // ── Plansza torów ───────────────────────────────────────────────────────

    fun trackMatrix(w: Writer, tracks: List<ReportPdfExporter.TrackBar>) {
        // Splits the tiles into as many cards as needed, one card per page segment, with three
        // tiles per row.
        if (tracks.isEmpty()) return
        // Planszę łamiemy na kolejne strony, gdy nie mieści się w całości.
        var from = 0
        while (from < tracks.size) {
            // 118 points holds the 42-point card heading, one 66-point row and a 10-point margin;
            // if that does not fit, a new page starts.
            w.ensure(118f)
            val rowH = 66f
            val perRow = 3
            val gap = 6f
            // Rows that still fit after the heading and margin: with 300 points left, (300 − 52) /
            // 66 = 3.75, so 3 rows, or 9 tiles, go on this card. At least one row is always taken,
            // so the loop always advances.
            val maxRows = ((ReportPdfExporter.CONTENT_BOTTOM - w.y - 42f - 10f) / rowH)
                .toInt().coerceAtLeast(1)
            val to = minOf(maxRows * perRow + from, tracks.size)
            val page = tracks.subList(from, to)
            // Card height is 42 plus one 66-point row per started group of three tiles; 7 tiles
            // make 3 rows and a 240-point card.
            drawTrackMatrixPage(w, page, perRow, rowH, gap, 42f + ((page.size + perRow - 1) / perRow) * rowH)
            from = to
        }
    }

    private fun drawTrackMatrixPage(w: Writer, tracks: List<ReportPdfExporter.TrackBar>,
                                    perRow: Int, rowH: Float, gap: Float, h: Float) {
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_plansza_torow_co_zmierzono, ""), 50f, top + 20f,
            paint(10.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.c.drawText("Każdy kafelek to jeden tor: wartość, status i jakość danych. Pełne rekordy (próbki, okno, kody) w aneksie technicznym na końcu.",
            50f, top + 33f,
            paint(TINY, color = ReportPdfExporter.INK_SOFT))
        // Tile width is the content width minus 32 points of padding and two gaps, split three
        // ways; tiles are 60 points high, leaving the 6-point gap under each row.
        val tileW = (ReportPdfExporter.CONTENT_W - 32f - (perRow - 1) * gap) / perRow
        val tileH = rowH - gap
        tracks.forEachIndexed { i, tr ->
            val col = i % perRow
            val row = i / perRow
            val x = col * (tileW + gap) + 50f
            val y = top + 36f + row * rowH
            val color = statusColor(tr.status)
            w.c.drawRoundRect(RectF(x, y, x + tileW, y + tileH), 7f, 7f,
                fill(ReportPdfExporter.GRAPHITE))
            w.c.drawRect(RectF(x, y, x + 3.5f, y + tileH), fill(color))
            val label = paint(8.4f, bold = true, color = ReportPdfExporter.INK)
            drawLine(w.c, tr.label, x + 9f, y + 13f, label, tileW - 18f)
            val numberPaint = paint(15f, bold = true, color = color)
            // A blank value prints "brak"; the unit is then not shown.
            val numberText = if (tr.value.isNotBlank() && tr.value != "") tr.value else "brak"
            val unitPaint = paint(8.4f, color = ReportPdfExporter.INK_SOFT)
            // The unit is fitted to 45% of the tile's inner width first, and the number gets
            // whatever is left minus 4 points, so the two never overlap.
            val unit = if (tr.unit.isNotBlank() && numberText != "brak")
                fit(tr.unit, unitPaint, 0.45f * (tileW - 18f)) else ""
            val number = fit(numberText, numberPaint,
                tileW - 18f - if (unit.isEmpty()) 0f else unitPaint.measureText(unit) + 4f)
            w.c.drawText(number, x + 9f, y + 34f, numberPaint)
            // The unit starts 4 points after the number's measured end.
            if (unit.isNotEmpty()) w.c.drawText(unit, x + 13f + numberPaint.measureText(number),
                y + 34f, unitPaint)
            // Stopka kafla: status (najmocniej) + znak jakości + liczba próbek.
            val meta = buildList {
                if (tr.quality.isNotBlank()) add(tr.quality)
                if (tr.samples > 0) add("${tr.samples} próbek")
            }.joinToString("")
            val status = paint(8.4f, bold = true, color = color)
            // The status badge may take the full inner width when there is no quality or sample
            // text, otherwise 55% of it; the meta text fills the rest of the line after the badge.
            val statusW = (if (meta.isEmpty()) tileW - 18f else (tileW - 18f) * 0.55f)
            val statusShown = fit(tr.status, status, statusW - 9f)
            val badgeW = status.measureText(statusShown) + 9f
            w.c.drawRoundRect(RectF(x + 9f, y + tileH - 18f,
                x + 9f + badgeW, y + tileH - 5f),
                3f, 3f, stroke(color, 0.9f))
            w.c.drawText(statusShown, x + 13f, y + tileH - 9f, status)
            drawLine(w.c, meta, x + 13f + badgeW, y + tileH - 9f,
                paint(8.4f, color = ReportPdfExporter.INK_SOFT),
                tileW - 18f - badgeW - 4f)
        }
        w.at(top + h + 6f)
    }

    /**
     * Branches are tested top to bottom and the first matching prefix chooses the color, so the
     * branch order decides the result.
     */
    private fun statusColor(status: String): Int = when {
        status.startsWith("CRITICAL") -> ReportPdfExporter.DANGER
        status.startsWith("WARNING") -> ReportPdfExporter.WARNING
        status.startsWith("") -> ReportPdfExporter.SUCCESS
        status.startsWith("MEASURING") -> ReportPdfExporter.CYAN
        else -> ReportPdfExporter.MUTED
    }

    // ── Spektrum kanałów Wi-Fi (liczba sieci + najsilniejszy RSSI) ─────────

    fun channelSpectrum(w: Writer, devices: List<ObservedDevice>) {
        // Only Wi-Fi observations that report a channel are plotted; without any, nothing is
        // drawn.
        val wifi = devices.filter { it.observation.transport == RadioTransport.WIFI }
            .filter { it.observation.channel != null }
        if (wifi.isEmpty()) return
        // Grouped by channel number in ascending order, so bars read left to right from lower to
        // higher channels.
        val channels = wifi.groupBy { it.observation.channel!! }
            .toSortedMap(compareBy<Int> { it })
        val tickPaint = paint(TINY, color = ReportPdfExporter.INK_SOFT)
        // Prawy pas na etykiety osi RSSI; liczba kanałów na kartę wynika
        // z najszerszej etykiety słupka.
        val rightGutter = maxOf(tickPaint.measureText(""), tickPaint.measureText(""))
        // A slot must be at least as wide as the wider of a 4-character RSSI label and a 3-digit
        // channel label plus 6 points; the number of channels per card follows from this.
        val minSlotW = maxOf(tickPaint.measureText("-127"), tickPaint.measureText("233")) + 6f
        val plotW = ReportPdfExporter.CONTENT_W - 30f - rightGutter - 18f
        // At least one channel per card, even on a very narrow plot.
        val perRow = (plotW / minSlotW).toInt().coerceAtLeast(1)
        // Each chunk of channels gets its own card, and each card reserves its own page space.
        channels.entries.chunked(perRow).forEach { chunk ->
            drawChannelSpectrumCard(w, chunk, tickPaint, plotW)
        }
    }

    private fun drawChannelSpectrumCard(
        w: Writer, chunk: List<Map.Entry<Int, List<ObservedDevice>>>,
        tickPaint: Paint, plotW: Float,
    ) {
        // Wysokość karty dopasowana do miejsca na stronie, w granicach 142..168.
        val h = (ReportPdfExporter.CONTENT_BOTTOM - w.y - 10f).coerceIn(142f, 168f)
        // The height is taken from the room left on the current page and clamped to 142..168;
        // ensure then moves the card to a new page if even that does not fit.
        w.ensure(h + 6f)
        val top = w.y
        card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
        w.c.drawText(PdfStrings.get(R.string.pdf_spektrum_kana_ow_wi_fi, ""), 50f, top + 20f,
            paint(10.5f, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.c.drawText(PdfStrings.get(R.string.pdf_wysokosc_s_upka_najsilniejszy_odczyt_na_kanale_l, ""), 50f,
            top + 34f, paint(TINY, color = ReportPdfExporter.INK_SOFT))

        val left = 64f
        val right = left + plotW
        val bottom = top + h - 44f
        // Plot height is h − 109 points: 33 for the smallest card and 59 for the largest.
        val chartH = bottom - (top + 65f)
        // Converts dBm to a y position with the same scale as the bars, so a bar top sits on the
        // grid line of its value.
        fun y(dbm: Int): Float = bottom - rssiRatio(dbm) * chartH
        // pomocnicza siatka RSSI
        listOf(-80 to "", -50 to "").forEach { (dbm, tag) ->
            val yy = y(dbm)
            // Dashed guide lines at -80 and -50 dBm sit at about 29% and 71% of the plot height.
            w.c.drawLine(left, yy, right, yy, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; color = 0x3333475A
                strokeWidth = 0.7f
                pathEffect = DashPathEffect(floatArrayOf(2f, 3f), 0f)
            })
            w.c.drawText(tag, right + 2f, yy + 2.4f, tickPaint)
        }
        // Each channel gets an equal slot; the bar is 62% of the slot, but never narrower than 3
        // points.
        val slotW = plotW / chunk.size
        val barW = (0.62f * slotW).coerceAtLeast(3f)
        chunk.forEachIndexed { i, (ch, rows) ->
            val cx = i * slotW + left + slotW / 2f
            // The strongest reading on the channel sets the bar height; a channel with no readings
            // uses -127, which gives a zero-height bar.
            val strongest = rows.maxOf { it.observation.rssiDbm ?: -127 }
            val barH = rssiRatio(strongest) * chartH
            // The bar color comes from the first observation on the channel.
            val color = markColor(rows.first().observation)
            val bar = RectF(cx - barW / 2f, bottom - barH, cx + barW / 2f, bottom)
            w.c.drawRoundRect(bar, 2.5f, 2.5f, fill(color))
            val countPaint = paint(TINY, bold = true, color = ReportPdfExporter.INK)
                .apply { textAlign = Paint.Align.CENTER }
            // The number of networks on the channel is printed just above its bar.
            w.c.drawText("${rows.size}", cx, bottom - barH - 3.5f, countPaint)
            w.c.drawText("$ch", cx, bottom + 24f,
                paint(TINY, color = ReportPdfExporter.INK_SOFT)
                    .apply { textAlign = Paint.Align.CENTER })
        }
        // Etykiety RSSI pod osią — osobna pętla po narysowaniu słupków.
        chunk.forEachIndexed { i, (_, rows) ->
            val cx = left + i * slotW + slotW / 2f
            val strongest = rows.maxOf { it.observation.rssiDbm ?: -127 }
            // The strongest RSSI is printed under the axis only when it lies within -127..20.
            if (strongest in -127..20)
                w.c.drawText("$strongest", cx, bottom + 11f,
                    paint(TINY, color = ReportPdfExporter.INK_SOFT)
                        .apply { textAlign = Paint.Align.CENTER })
        }
        w.c.drawText(PdfStrings.get(R.string.pdf_kana, "kanał"), left + plotW / 2f,
            bottom + 37f,
            paint(TINY, color = ReportPdfExporter.INK_SOFT)
                .apply { textAlign = Paint.Align.CENTER })
        w.c.drawText(PdfStrings.get(R.string.pdf_si_a_odbioru_dbm, "siła odbioru (dBm)"), left, top + 46f,
            paint(TINY, bold = true, color = ReportPdfExporter.CYAN_SOFT))
        w.at(top + h + 6f)
    }

    // ── Oś czasu sesji ──────────────────────────────────────────────────────

    fun sessionTimeline(w: Writer, markers: List<Pair<Long, String>>) {
        // At least two markers are needed; otherwise nothing is drawn.
        if (markers.size < 2) return
        val sorted = markers.sortedBy { it.first }
        val t0 = sorted.first().first
        val msgPaint = paint(TINY, color = ReportPdfExporter.INK_SOFT)
        val stampPaint = paint(TINY, bold = true, color = ReportPdfExporter.CYAN_SOFT)
        val rowH = maxOf(rowHeight(msgPaint), rowHeight(stampPaint)) + 6f
        // Each stamp is the time since the earliest marker in whole seconds, printed as minutes
        // and zero-padded seconds: 125,000 ms becomes "+2:05".
        val stamps = sorted.map { (ts, _) ->
            val rel = (ts - t0).coerceAtLeast(0L) / 1000
            "+${rel / 60}:${(rel % 60).toString().padStart(2, '0')}"
        }
        // The message column starts after the widest stamp plus 16 points, so all messages line
        // up.
        val labelW = stamps.maxOf { stampPaint.measureText(it) } + 16f
        // Six markers per card; stamps[pi * 6 + i] finds the stamp of a marker in the flat sorted
        // list.
        sorted.chunked(6).forEachIndexed { pi, chunk ->
            val h = chunk.size * rowH + 36f
            w.ensure(h + 10f)
            val top = w.y
            card(w.c, top, h, ReportPdfExporter.CARD, ReportPdfExporter.CARD_LINE)
            w.c.drawText(
                if (pi == 0) "" else "",
                50f, top + 17f,
                paint(SMALL, bold = true, color = ReportPdfExporter.CYAN_SOFT))
            chunk.forEachIndexed { i, (_, msg) ->
                val y = top + 35f + i * rowH
                w.c.drawText(stamps[pi * 6 + i],
                    50f, y, stampPaint)
                drawLine(w.c, msg, 50f + labelW, y, msgPaint,
                    ReportPdfExporter.CONTENT_W - 32f - labelW)
            }
            w.at(top + h + 6f)
        }
    }

    // ── Tabela ──────────────────────────────────────────────────────────────

    fun tableBlock(w: Writer, table: ReportPdfExporter.Table) {
        // Reserves room for the title and the start of the content.
        w.ensure(40f)
        w.advance(6f)
        w.c.drawRect(RectF(34f, w.y, 37f, w.y + 12f), fill(ReportPdfExporter.CYAN))
        val titlePaint = paint(10f, bold = true, color = ReportPdfExporter.CYAN_SOFT)
        w.c.drawText(fit(table.title, titlePaint, ReportPdfExporter.CONTENT_W - 14f),
            44f, w.y + 10f, titlePaint)
        val notePaint = paint(BODY, color = ReportPdfExporter.INK)
        // Moves from the title baseline to the note baseline by the title descent, 10 points and
        // the note ascent plus 3, but never less than one title row plus 6.
        w.advance((titlePaint.fontMetrics.descent + 10f - notePaint.fontMetrics.ascent + 3f)
            .coerceAtLeast(rowHeight(titlePaint) + 6f))
        table.note?.let { w.text(it, 44f, notePaint, ReportPdfExporter.CONTENT_W - 20f) }
        w.advance(4f)
        // A table without rows prints its empty text, or nothing, and returns without a header
        // row.
        if (table.rows.isEmpty()) {
            w.text(table.emptyText ?: "", 44f,
                paint(8.6f, color = ReportPdfExporter.MUTED),
                ReportPdfExporter.CONTENT_W - 20f)
            w.advance(12f)
            return
        }
        val contentW = ReportPdfExporter.CONTENT_W
        // The header list sets the column count; cells beyond it are not drawn, and missing cells
        // or headers show as empty.
        val cols = table.headers.size
        val headPaint = paint(8f, bold = true, color = ReportPdfExporter.CYAN)
        // The header row is drawn once, before the first data row.
        val headH = rowHeight(headPaint) + 5f
        w.ensure(headH)
        for (col in 0 until cols) {
            w.c.drawText(
                fit(table.headers.getOrElse(col) { "" }, headPaint, colW(contentW, table, cols, col) - 6f),
                colX(table, 34f, contentW, cols, col) + 4f, w.y + rowHeight(headPaint), headPaint)
        }
        w.advance(headH)
        // Each data row is one BODY line plus 5 points, and every row reserves that height before
        // drawing.
        val rowH = rowHeight(paint(BODY)) + 5f
        table.rows.forEachIndexed { r, row ->
            w.ensure(rowH)
            // co drugi wiersz na tle naprzemiennym
            if (r % 2 == 1) {
                // Odd rows get a background band shifted 2 points up, so it frames the text
                // baseline.
                w.c.drawRect(RectF(34f, w.y - 2f, 34f + contentW, w.y + rowH - 2f),
                    fill(ReportPdfExporter.ROW_ALT))
            }
            for (col in 0 until cols) {
                // The first column stays in ink; the other cells take the row's tone color.
                val cellPaint = paint(BODY,
                    color = if (col == 0) ReportPdfExporter.INK else toneColor(row.tone))
                // Each cell is cut to its column width minus 6 and drawn 4 points right of the
                // column start, so text never runs into the next column.
                val cell = fit(row.cells.getOrElse(col) { "" }, cellPaint,
                    colW(contentW, table, cols, col) - 6f)
                w.c.drawText(cell, colX(table, 34f, contentW, cols, col) + 4f,
                    w.y + rowHeight(cellPaint), cellPaint)
            }
            w.advance(rowH)
        }
        w.advance(12f)
    }

    // ── Pomocnicze ──────────────────────────────────────────────────────────

    /** Skrót aliasu do znacznika „#…" na wykresie. */
    private fun shortAlias(alias: String): String {
        // Whether the alias is a system entry is checked before the prefixes are removed; the
        // result is always prefixed with "#".
        val system = alias.startsWith("SYSTEM")
        val rest = alias
            .removePrefix(PdfStrings.get(R.string.pdf_siec, "Sieć "))
            .removePrefix(PdfStrings.get(R.string.pdf_system, "SYSTEM "))
        return "#" + (if (system) "" + rest else rest)
    }

    /** Przycina do `max` znaków, nie rozcinając pary zastępczej. */
    private fun String.safeTake(max: Int): String {
        if (length <= max) return this
        // If the last char kept would be a high surrogate, one fewer char is taken: with max 16
        // and a high surrogate at index 15, 15 chars are returned.
        return substring(0, if (Character.isHighSurrogate(this[max - 1])) max - 1 else max)
    }

    /**
     * Holds the page being drawn, its canvas and the cursor y. It handles page breaks and footers
     * and is the only place where pages are opened or closed.
     */
    class Writer(
        private val doc: PdfDocument,
        private val footerRight: String,
        private val totalPages: Int? = null,
    ) {
        /**
         * Pages are numbered from 1, and only breakPage increments the number.
         */
        var pageNo = 1
            private set
        /**
         * The first page is opened as soon as the Writer is constructed.
         */
        private var page: PdfDocument.Page = doc.startPage(info(1))
        private var canvas: Canvas = page.canvas

        /**
         * Must stay below the page and canvas properties: initializers run in source order, and
         * paintBackground draws through the canvas they set.
         */
        init {
            paintBackground()
        }

        /**
         * Cursor in points from the top of the page, usually the next baseline or block top; it
         * starts at 34 on the first page and at 46 after a break.
         */
        var y = 34f
            private set

        /**
         * Always the canvas of the currently open page, so blocks must read it again after any
         * ensure() rather than keep an old reference.
         */
        val c: Canvas
            get() = canvas

        /** Tło strony — WSZYSTKIE ścieżki startu strony muszą je dostać. */
        private fun paintBackground() {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = ReportPdfExporter.PAGE_BG
            }
            // Fills the full 595 × 842 page before any block draws on it.
            c.drawRect(RectF(0f, 0f, 595f, 842f), bg)
        }

        fun at(value: Float) { y = value }
        fun advance(value: Float) { y += value }

        /**
         * Breaks only when y + space would pass CONTENT_BOTTOM; one call starts at most one new
         * page.
         */
        fun ensure(space: Float) {
            if (y + space > ReportPdfExporter.CONTENT_BOTTOM) breakPage()
        }

        /**
         * Wraps like drawWrapped, but checks for space before every line, so long text continues
         * on following pages. Afterwards y is one row below the last baseline.
         */
        fun text(value: String, x: Float, p: Paint, width: Float) {
            val safe = sanitizeForPaint(value)
            // Blank text or an unusable size still moves the cursor by 12.5, matching wrapHeight.
            if (safe.isBlank()) { y += 12.5f; return }
            if (p.textSize <= 0f || p.textSize.isInfinite() || p.textSize.isNaN()) {
                y += 12.5f
                return
            }
            val w = width.coerceAtLeast(1f)
            val rowH = rowHeight(p)
            for (paragraph in safe.split('\n')) {
                var rest = paragraph.trimStart()
                if (rest.isEmpty()) { y += rowH; continue }
                while (rest.isNotEmpty()) {
                    val end = breakChunk(p, rest, w)
                    ensure(rowH)
                    canvas.drawText(rest.substring(0, end), x, y, p)
                    rest = rest.substring(end).trimStart()
                    y += rowH
                }
            }
        }

        private fun info(number: Int) = PdfDocument.PageInfo.Builder(
            ReportPdfExporter.A4_WIDTH, ReportPdfExporter.A4_HEIGHT, number).create()

        /**
         * The footer is drawn before finishPage because the finished page's canvas is no longer
         * drawn on. After that the next page is opened, its background painted and the cursor
         * reset.
         */
        private fun breakPage() {
            footer(canvas, pageNo)
            doc.finishPage(page)
            pageNo++
            page = doc.startPage(info(pageNo))
            canvas = page.canvas
            paintBackground()
            y = 46f
        }

        /**
         * Must be called once after the last block to add the footer and close the final page; the
         * Writer is not used afterwards.
         */
        fun finish() {
            footer(canvas, pageNo)
            doc.finishPage(page)
        }

        private fun footer(c: Canvas, number: Int) {
            // Thin rule at y 812 across the content width, from 34 to 561, with a thicker accent
            // over its first 46 points.
            c.drawLine(34f, 812f, 561f, 812f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ReportPdfExporter.CARD_LINE
                strokeWidth = 0.8f
            })
            c.drawLine(34f, 812f, 80f, 812f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = ReportPdfExporter.CYAN
                    strokeWidth = 1.8f
                })
            c.drawText(PdfStrings.get(R.string.pdf_analyzer_raport_pomiarowy, "report.example · raport pomiarowy"),
                34f, 823f,
                paint(TINY, color = ReportPdfExporter.INK_SOFT))
            val right = paint(TINY, color = ReportPdfExporter.INK_SOFT).apply {
                textAlign = Paint.Align.RIGHT
            }
            val center = paint(TINY, color = ReportPdfExporter.INK_SOFT)
                .apply { textAlign = Paint.Align.CENTER }
            // The page label is centered at x 297.5, half the page width, and includes the total
            // only when it was given to the constructor.
            c.drawText(
                if (totalPages != null) "strona $number$totalPages"
                else "strona $number",
                297.5f, 823f, center)
            // Right-aligned so the caller's text ends at the right content edge, x 561.
            c.drawText(footerRight, 561f, 823f, right)
        }
    }
}
