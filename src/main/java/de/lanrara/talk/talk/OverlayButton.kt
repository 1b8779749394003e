/*
 * Keeps a floating view attached to the window manager in step with the talk state, and lets the
 * user tap it or drag it. update decides whether the bubble should exist, adds or removes it, and
 * then hands the latest TalkUi to the inner view, which redraws on every assignment. A single
 * LayoutParams holds both size and position. resize and dragging both change it and push it with
 * updateViewLayout, and the end of a drag writes x and y back to the prefs. Every window manager
 * call is wrapped in runCatching, so a failed add leaves view null and the next update tries
 * again.
 */
package de.lanrara.talk.talk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import de.lanrara.talk.R
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.TalkUi
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Floating talk bubble drawn over other apps. A long press picks it up so it
 * can be dragged; its position is kept in the prefs. The fill colour shows
 * the talk state. It is shown only while connected, with the app not
 * visible, the overlayOn pref set and the overlay permission granted.
 */
class OverlayButton(private val service: TalkService) {

    private val wm = service.getSystemService(WindowManager::class.java)
    private val density = service.resources.displayMetrics.density
    /**
     * The size pref is scaled by display density and rounded, e.g. 56 × 2.75 = 154 px.
     */
    private var sizePx = (AppState.prefs.overlaySize * density).roundToInt()
    /**
     * NOT_FOCUSABLE leaves key input with the app underneath. NO_LIMITS lets the window be dragged
     * partly off screen.
     */
    private val params = WindowManager.LayoutParams(
        sizePx, sizePx,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        val dm = service.resources.displayMetrics
        // A negative pref means no saved position, so the bubble sits at the right edge with a
        // 12-unit margin, e.g. 1080 − 154 − 33 = 893.
        x = if (AppState.prefs.overlayX >= 0) AppState.prefs.overlayX else dm.widthPixels - sizePx - (12 * density).roundToInt()
        y = if (AppState.prefs.overlayY >= 0) AppState.prefs.overlayY else dm.heightPixels / 2
    }

    /**
     * Set only after addView succeeds and cleared by remove, so non-null means the bubble is
     * attached.
     */
    private var view: Bubble? = null

    /**
     * Called whenever the state or the app's visibility changes. The last line pushes the state to
     * the bubble, whether it was just added or already shown.
     */
    fun update(t: TalkUi, appVisible: Boolean) {
        val want = t.conn != Conn.OFF && !appVisible &&
            AppState.prefs.overlayOn && Settings.canDrawOverlays(service)
        val bubble = view
        if (want && bubble == null) {
            val b = Bubble(service)
            runCatching {
                wm.addView(b, params)
                view = b
            }
        } else if (!want && bubble != null) {
            remove()
        }
        view?.state = t
    }

    /**
     * Because params is shared, the bubble keeps its position. With no bubble attached, the new
     * size takes effect at the next add.
     */
    fun resize() {
        sizePx = (AppState.prefs.overlaySize * density).roundToInt()
        params.width = sizePx
        params.height = sizePx
        view?.let { runCatching { wm.updateViewLayout(it, params) } }
    }

    /**
     * view is cleared even when removeView throws, so a later update can attach a fresh bubble.
     */
    fun remove() {
        view?.let { runCatching { wm.removeView(it) } }
        view = null
    }

    private inner class Bubble(context: Context) : View(context) {
        /**
         * The setter calls invalidate, so every new state triggers onDraw.
         */
        var state: TalkUi = TalkUi()
            set(v) { field = v; invalidate() }

        // fill is chosen per draw; the dark rim keeps the bubble visible on
        // any background.
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = 0x66000000
        }
        private val openRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = 0xFF2563EB.toInt()
        }
        private val alarm = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        private val phone: Drawable = context.getDrawable(R.drawable.ic_call)!!.mutate().apply {
            setTint(0xFFFFFFFF.toInt())
        }
        private val mic = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF121314.toInt() }
        private val micStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF121314.toInt(); style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val micBody = RectF()
        private val micArc = RectF()
        /**
         * Moving beyond this distance before the long press fires cancels both the drag and the
         * tap.
         */
        private val slop = ViewConfiguration.get(context).scaledTouchSlop * 1.5f

        /**
         * Raw screen coordinates of the finger at ACTION_DOWN.
         */
        private var downX = 0f; private var downY = 0f
        /**
         * Window position at ACTION_DOWN; a drag adds the finger delta to it.
         */
        private var startX = 0; private var startY = 0
        private var dragging = false
        /**
         * Set when the finger passed the slop before the long press fired; it blocks the tap on
         * release.
         */
        private var moved = false

        /**
         * Runs after the long-press timeout unless a move or release removes it first. It switches
         * to drag mode and dims the bubble as feedback.
         */
        private val startDrag = Runnable {
            dragging = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            alpha = 0.7f
        }

        override fun onDraw(canvas: Canvas) {
            val channelOpen = state.line || state.open
            val mine = state.iTalk
            val notHeard = state.notHeard(AppState.me.value?.id)
            // The first match wins, so the red not-heard colour overrides every talking state.
            fill.color = when {
                notHeard -> 0xFFDC2626.toInt()   // red — not heard yet
                mine -> 0xFF60A5FA.toInt()       // blue — you talk
                state.speaker != null -> 0xFFFBBF24.toInt() // floor held by someone else
                state.conn == Conn.ONLINE && state.roomId != null -> 0xFF1FF3CD.toInt()
                else -> 0xFF8A8F98.toInt()       // grey
            }
            // All sizes are measured in 1/64 of the bubble width.
            val unit = width / 64f
            // Also used as the y centre, because width and height are both sizePx.
            val cx = width / 2f
            // Leaves a 3-unit margin and draws at 0.92 of that, e.g. width 128: unit 2, r = 58,
            // drawn radius 53.36.
            val r = width / 2f - 3f * unit
            canvas.drawCircle(cx, cx, r * 0.92f, fill)
            // The thicker blue ring shows only when line or open is set and the user is neither
            // talking nor unheard; otherwise the thin dark rim is drawn.
            if (channelOpen && !mine && !notHeard) {
                openRing.strokeWidth = 5f * unit
                canvas.drawCircle(cx, cx, r * 0.92f, openRing)
            } else {
                ring.strokeWidth = 3f * unit
                canvas.drawCircle(cx, cx, r * 0.92f, ring)
            }
            if (notHeard) {
                // White alarm glyph; while someone is calling it moves left
                // and the phone icon is drawn beside it.
                val onCall = state.calling.isNotEmpty()
                // Shifts the glyph 9 units left to make room for the phone icon.
                val bcx = if (onCall) cx - 9f * unit else cx
                val bw = 4.5f * unit
                // The body runs from 18 units above the centre to 6 below and is 9 units wide; the
                // dot 14 units below has the same radius.
                micBody.set(bcx - bw, cx - 18f * unit, bcx + bw, cx + 6f * unit)
                canvas.drawRoundRect(micBody, bw, bw, alarm)
                canvas.drawCircle(bcx, cx + 14f * unit, bw, alarm)
                if (onCall) {
                    val pr = 10f * unit
                    // A 20 × 20 unit box starting 1 unit left of the centre, so the icon sits
                    // right of the shifted glyph.
                    phone.setBounds(
                        (cx - 1f * unit).toInt(), (cx - pr).toInt(),
                        (cx + 19f * unit).toInt(), (cx + pr).toInt(),
                    )
                    phone.draw(canvas)
                }
                // Skips the microphone glyph while in the not-heard state.
                return
            }
            micStroke.strokeWidth = 2.5f * unit
            // Upright microphone glyph: capsule head, U-stand, stem.
            val mw = 7f * unit; val mh = 14f * unit; val top = cx - mh
            // Corner radius equals half the width, which turns the rectangle into a capsule.
            micBody.set(cx - mw, top, cx + mw, cx + 3f * unit)
            canvas.drawRoundRect(micBody, mw, mw, mic)
            micArc.set(cx - 12f * unit, cx - 9f * unit, cx + 12f * unit, cx + 9f * unit)
            // Sweeps clockwise from 20° to 160°, which covers the lower half and forms the U under
            // the head.
            canvas.drawArc(micArc, 20f, 140f, false, micStroke)
            // The stem runs from the bottom of the arc, 9 units below the centre, down to 14
            // units.
            canvas.drawLine(cx, cx + 9f * unit, cx, cx + mh, micStroke)
        }

        /**
         * Returning true for every event keeps the whole gesture coming to this view.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY
                    startX = params.x; startY = params.y
                    dragging = false; moved = false
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        // Raw coordinates keep the delta independent of the window moving, e.g.
                        // start 893 with the finger moved −200 gives 693.
                        params.x = (startX + (e.rawX - downX)).roundToInt()
                        params.y = (startY + (e.rawY - downY)).roundToInt()
                        runCatching { wm.updateViewLayout(this, params) }
                    } else if (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop) {
                        moved = true
                        removeCallbacks(startDrag)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Removing the pending runnable means a short press never starts a drag.
                    removeCallbacks(startDrag)
                    if (dragging) {
                        alpha = 1f
                        // Saved so the next OverlayButton restores this position instead of the
                        // default.
                        AppState.prefs.overlayX = params.x
                        AppState.prefs.overlayY = params.y
                    } else if (!moved && e.actionMasked == MotionEvent.ACTION_UP) {
                        service.overlayTap()
                    }
                    dragging = false
                }
            }
            return true
        }
    }
}
