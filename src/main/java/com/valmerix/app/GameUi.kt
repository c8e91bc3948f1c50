/*
 * Adds shared finishing touches to a game screen's existing views: a back button if the layout has
 * none, a press-scale animation on buttons, and round plus/minus styling on bet controls. polish
 * runs these once per live Activity, tracked in a set from which destroyed activities are removed
 * on every call. The back button is inserted before press feedback is wired, so the new button,
 * which has a generated id, is collected and animated like the others.
 */
package com.valmerix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.HashSet

object GameUi {

    private val applied = HashSet<Activity>()

    fun polish(activity: Activity) {
        applied.removeAll { it.isDestroyed }
        // add returns false for an Activity already polished, so a second call on the same screen
        // changes nothing.
        if (!applied.add(activity)) return
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        ensureBackButton(activity, root)
        pressFeedback(root)
        styleBetButtons(root)
    }

    // ── زر رجوع للألعاب التي لا تحتوي عليه ──
    private fun ensureBackButton(activity: Activity, root: View) {
        // An existing btnBack is only restyled, and only when it is an ImageButton; its padding
        // here is 22 raw pixels.
        if (root.findViewById<View>(R.id.btnBack) != null) {
            (root.findViewById<View>(R.id.btnBack) as? ImageButton)?.let {
                it.setImageDrawable(GameCompatDrawable.load(activity, R.drawable.ic_back))
                it.background = activity.getDrawable(R.drawable.g_icon_btn)
                it.scaleType = ImageView.ScaleType.CENTER_INSIDE
                it.setPadding(22, 22, 22, 22)
            }
            return
        }
        // ابحث عن صف فيه العملات أو العنوان لنضيف الزر داخله
        val anchor = root.findViewById<TextView>(R.id.tvCoins)
            ?: root.findViewById<TextView>(R.id.tvTitle)
            ?: root.findViewById<TextView>(R.id.tvPlayerName)
            ?: root.findViewById<TextView>(R.id.tvBonusTitle)
            ?: return
        // الأب المباشر، ثم الأب الأعلى إن لم يكن الأب LinearLayout
        var parent = anchor.parent as? ViewGroup ?: return
        // If neither the anchor's parent nor its grandparent is a LinearLayout, no button is
        // added.
        if (parent !is LinearLayout) {
            val up = parent.parent
            parent = (up as? ViewGroup) ?: return
        }
        if (parent !is LinearLayout) return
        val dp = activity.resources.displayMetrics.density
        val btn = ImageButton(activity).apply {
            id = View.generateViewId()
            setImageDrawable(GameCompatDrawable.load(activity, R.drawable.ic_back))
            background = activity.getDrawable(R.drawable.g_icon_btn)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = (10 * dp).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // At density 3 the button is 132 px square with 30 px padding and, in a horizontal row, a
        // 30 px end margin.
        val size = (44 * dp).toInt()
        val lp = LinearLayout.LayoutParams(size, size)
        // Index 0 puts the button first: at the start of a horizontal row, or above the content of
        // a vertical one, where the width wraps and only the 44 dp height stays fixed.
        if (parent.orientation == LinearLayout.HORIZONTAL) {
            lp.marginEnd = (10 * dp).toInt()
            lp.gravity = Gravity.CENTER_VERTICAL
            parent.addView(btn, 0, lp)
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            parent.addView(btn, 0, lp)
        }
        btn.setOnClickListener {
            // أنيميشن خروج بسيطة ثم إنهاء الشاشة (جذر الألعاب Activity)
            btn.animate().scaleX(0.85f).scaleY(0.85f).setDuration(90).withEndAction {
                // The Activity finishes only after the 90 ms shrink completes.
                activity.finish()
            }.start()
        }
    }

    // ── حركة ضغط موحّدة لكل الأزرار ──
    @SuppressLint("ClickableViewAccessibility")
    private fun pressFeedback(root: View) {
        val clickables = ArrayList<View>()
        collectClickable(root, clickables)
        clickables.forEach { v ->
            // تجاهل الأزرار التي بلا نص وبلا معرّف
            if (v is TextView && (v.text.isNullOrBlank()) && v.id == View.NO_ID) {
                return@forEach
            }
            // This replaces any touch listener the view already had.
            v.setOnTouchListener { view, ev ->
                when (ev.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        view.animate().cancel()
                        view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70).start()
                    }
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL -> {
                        view.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                false // دع الضغط يعمل كالعادة
            }
        }
    }

    private fun collectClickable(v: View, out: MutableList<View>) {
        if (v is Button || v is ImageButton) {
            // Buttons without an id are skipped unless they have no parent, which is the case for
            // a root passed in directly.
            if (v.parent == null || v.id != View.NO_ID) out.add(v)
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) collectClickable(v.getChildAt(i), out)
        }
    }

    // ── ستايل أزرار الرهان (+ أخضر / − أحمر) في كل الألعاب ──
    private fun styleBetButtons(root: View) {
        // findViewById returns null on screens that lack a control, and styleRound ignores those,
        // so the same four calls serve every game layout.
        styleRound(root.findViewById(R.id.btnBetUp), R.drawable.g_round_green, R.drawable.ic_plus)
        styleRound(root.findViewById(R.id.btnBetDown), R.drawable.g_round_red, R.drawable.ic_minus)
        styleRound(root.findViewById(R.id.btnGunUp), R.drawable.g_round_green, R.drawable.ic_plus)
        styleRound(root.findViewById(R.id.btnGunDown), R.drawable.g_round_red, R.drawable.ic_minus)
    }

    private fun styleRound(v: View?, bg: Int, icon: Int) {
        if (v == null) return
        // The background applies to any view type, while the icon and 13 dp padding apply only to
        // ImageButtons.
        v.background = v.context.getDrawable(bg)
        if (v is ImageButton) {
            v.setImageDrawable(GameCompatDrawable.load(v.context, icon))
            v.scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = (13 * v.context.resources.displayMetrics.density).toInt()
            v.setPadding(pad, pad, pad, pad)
        }
    }
}
