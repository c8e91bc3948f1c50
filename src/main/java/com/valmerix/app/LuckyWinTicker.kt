/*
 * Shows recent lucky-gift wins in a glass bar, one short animated label at a time. Either
 * renderInto or attach first calls detach, then sets up the holder and bar views and calls listen,
 * which subscribes to the last 12 children under luckyGiftPool/wins. onWins keeps the newest key
 * of the first snapshot as a baseline and, on later snapshots, queues only the rows newer than it.
 * showNext slides each queued row in, holds it, slides it out and calls itself again until the
 * queue is empty, and then finish hides the bar. All of this shares instance fields, which detach
 * resets so that the same object can be attached again.
 */
package com.valmerix.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * شريط "فلان ربح ..." — يستمع لآخر الفوزات في luckyGiftPool/wins، يلتقط بصمة آخر فوز عند
 * الدخول (baseline) ثم يعرض كل فوز أحدث منها لقطة واحدة بالتتابع.
 */
class LuckyWinTicker {

    /**
     * One parsed win; key is compared with baselineKey, and multiplier is 0 when the child has
     * none.
     */
    private class WinRow(val key: String, val name: String, val amount: Long, val multiplier: Int)

    private var listener: ValueEventListener? = null
    private var ref: DatabaseReference? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Newest key from the latest non-empty snapshot; it stays null until the first such snapshot
     * arrives, and that snapshot is never shown.
     */
    private var baselineKey: String? = null
    /**
     * Rows waiting to be shown, newest first; a new batch replaces the list instead of changing it
     * in place.
     */
    private var queue: MutableList<WinRow> = ArrayList()
    /**
     * Row now on screen; while it is non-null, onWins does not start a second showNext chain.
     */
    private var current: WinRow? = null
    /**
     * The delayed slide-out, kept so that stop can remove it from mainHandler.
     */
    private var pending: Runnable? = null

    private var currentActivity: Activity? = null
    private var overlayParent: ViewGroup? = null
    private var holder: LinearLayout? = null       // داخل الشريط (للدمج) أو فوق المحتوى (للعائم)
    private var bar: HorizontalScrollView? = null  // الغلاف الزجاجي اللي يظهر/يختفي مع الإعلان
    private var pill: TextView? = null

    /**
     * دمج داخل شريط الإعلانات: يبني لوحاته داخل [container] اللي يديرها شريط الإعلانات،
     * و[scroll] يظهر مع الإعلان ويختفي مع اختفائه.
     */
    fun renderInto(activity: Activity, container: LinearLayout, scroll: HorizontalScrollView?) {
        detach()
        if (activity.isFinishing || activity.isDestroyed) return
        holder = container
        bar = scroll
        // Cleared so that ensurePill builds a new label inside this container.
        pill = null
        scroll?.visibility = View.GONE   // مخفي حتى يصل فوز جديد
        listen(activity, container)
    }

    /**
     * Floating variant: builds its own bar with an inner row and pins it to the top of parent,
     * topMarginDp times density (40 dp at density 3 gives 120 px).
     */
    fun attach(activity: Activity, parent: ViewGroup, topMarginDp: Int) {
        detach()
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density

        val scroll = buildBar(activity)
        val h = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        scroll.addView(h, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = (density * topMarginDp).toInt()
            marginStart = (density * 6).toInt(); marginEnd = (density * 6).toInt()
        }
        // The bar is added here, so detach has to remove it through overlayParent, or repeated
        // attach calls would stack bars.
        parent.addView(scroll, lp)

        overlayParent = parent
        holder = h
        bar = scroll
        pill = null
        scroll.visibility = View.GONE
        listen(activity, h)
    }

    /** الغلاف الزجاجي للشريط. */
    private fun buildBar(activity: Activity): HorizontalScrollView {
        val density = activity.resources.displayMetrics.density
        return HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = false
            setPadding((density * 8).toInt(), (density * 8).toInt(), (density * 8).toInt(), (density * 8).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = density * 18
                setColor(Color.parseColor("#D91A1A1F"))
                // The stroke is density times 1.4, truncated to an int but at least 1 px, so at
                // density 0.5 it is still 1 px.
                setStroke((density * 1.4f).toInt().coerceAtLeast(1), Color.parseColor("#FACC15"))
            }
        }
    }

    /** اشتراك على آخر الفوزات: baseline أول دفقة، وبعدها كل فوز أحدث. */
    private fun listen(activity: Activity, container: LinearLayout) {
        currentActivity = activity
        val wins = RvDatabase.instance.reference.child("luckyGiftPool").child("wins")
        ref = wins
        listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Checked again because the callback can arrive after the screen has closed.
                if (activity.isFinishing || activity.isDestroyed) return
                onWins(snapshot, activity, container)
            }
            override fun onCancelled(error: DatabaseError) { }
        }
        wins.limitToLast(12).addValueEventListener(listener!!)
    }

    private fun onWins(snapshot: DataSnapshot, activity: Activity, container: LinearLayout) {
        val rows = parse(snapshot)            // الأحدث أولاً
        if (rows.isEmpty()) return
        val latestKey = rows.first().key
        val base = baselineKey
        // The first non-empty snapshot only sets the baseline, so wins that existed before
        // subscribing are not shown.
        if (base == null) { baselineKey = latestKey; return }   // baseline: لا تعرض الموجود قبلي
        // Rows are newest first, so takeWhile keeps everything before the baseline key: keys [k9,
        // k8, k7] with baseline k7 give [k9, k8]. If the baseline is not among these rows, all of
        // them count as fresh.
        val fresh = rows.takeWhile { it.key != base }           // أحدث من الـbaseline فقط
        baselineKey = latestKey
        if (fresh.isEmpty()) return
        // The new batch goes ahead of the rows still waiting, so the queue stays newest first.
        queue = (fresh.toMutableList() + queue).toMutableList() // الدفعة الجديدة قبل الطابور
        // While an animation runs, its end action will take rows from the queue.
        if (current == null) showNext(activity, container)
    }

    private fun parse(snapshot: DataSnapshot): List<WinRow> {
        val out = ArrayList<WinRow>()
        for (c in snapshot.children) {
            // A missing or non-numeric amount becomes 0 and the row is skipped.
            val amount = (c.child("amount").value as? Number)?.toLong() ?: 0L
            if (amount <= 0L) continue
            val mult = (c.child("multiplier").value as? Number)?.toInt() ?: 0
            // Falls back to displayId when name is missing or empty; rows that have neither are
            // dropped.
            val name = c.child("name").value?.toString().orEmpty()
                .ifEmpty { c.child("displayId").value?.toString().orEmpty() }
            if (name.isEmpty()) continue
            out.add(WinRow(c.key ?: "", name, amount, mult))
        }
        // Reversing the child order puts the last child first, and onWins treats that one as
        // newest.
        return out.reversed() // الأحدث في البداية
    }

    private fun showNext(activity: Activity, container: LinearLayout) {
        // If the activity goes away mid-chain, the pending hold and the animation are cancelled
        // instead of showing more rows.
        if (activity.isFinishing || activity.isDestroyed) { stop(); return }
        val next = if (queue.isEmpty()) null else queue.removeAt(0)
        // An empty queue ends the chain: the label and bar are hidden and current is cleared.
        if (next == null) { finish(); return }
        current = next

        bar?.visibility = View.VISIBLE   // يظهر مكان الإعلان
        val p = ensurePill(activity, container)
        // %,d groups the digits of amount using the default locale, so 1234567 shows as 1,234,567
        // in English locales.
        p.text = String.format("🎉 %s ×%d ربح %,d 🪙", next.name, next.multiplier, next.amount)
        p.visibility = View.VISIBLE
        p.animate().cancel()
        val parentWidth = (container.parent as? View)?.width ?: 0
        // The slide distance is the width of the container's parent, or 1200 px before layout has
        // given it a width.
        val travel = if (parentWidth > 0) parentWidth else 1200
        p.translationX = travel.toFloat()
        p.alpha = 0f
        // The sequence is a 420 ms slide in, a 2000 ms hold on mainHandler, a 420 ms slide out,
        // and then current is cleared and showNext runs for the next row.
        p.animate().translationX(0f).alpha(1f).setDuration(420)
            .withEndAction {
                pending = Runnable {
                    // Checked again because the activity can close during the hold.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        p.animate().translationX(-travel.toFloat()).alpha(0f).setDuration(420)
                            .withEndAction { current = null; showNext(activity, container) }.start()
                    }
                }
                mainHandler.postDelayed(pending!!, 2000)
            }.start()
    }

    private fun ensurePill(activity: Activity, container: LinearLayout): TextView {
        // The label is reused only while it still sits in this container; otherwise a new one is
        // built and added.
        pill?.let { if (it.parent === container) return it }
        val density = activity.resources.displayMetrics.density
        val p = TextView(activity).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#FDE68A"))
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding((density * 12).toInt(), (density * 7).toInt(), (density * 12).toInt(), (density * 7).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = density * 16
                setColor(Color.parseColor("#1F2A1C"))
                setStroke((density * 1.4f).toInt().coerceAtLeast(1), Color.parseColor("#FACC15"))
            }
        }
        container.addView(p)
        pill = p
        return p
    }

    private fun finish() {
        current = null
        // Alpha and translation are reset so the next showNext starts from a clean label.
        pill?.animate()?.cancel(); pill?.alpha = 0f; pill?.translationX = 0f; pill?.visibility = View.GONE
        bar?.visibility = View.GONE   // يختفي ويفسح المكان للبنر
    }

    private fun stop() {
        // Removes the pending hold so it cannot fire after detach.
        pending?.let { mainHandler.removeCallbacks(it) }; pending = null
        pill?.animate()?.cancel()
    }

    /** يزيل الاشتراك ويمسح الطابور والعرض الجاري. */
    fun detach() {
        listener?.let { l ->
            ref?.let {
                try {
                    // Errors are ignored so that detach always goes on to clear its state.
                    it.limitToLast(12).removeEventListener(l)
                } catch (e: Exception) {
                }
            }
        }
        listener = null; ref = null
        stop()
        currentActivity = null
        // أزل الشريط الزجاجي العائم (لو كان مربوط) حتى ما يتراكم عند إعادة الإنشاء
        val p = overlayParent
        val b = bar
        // Only the floating bar from attach is removed; after renderInto, overlayParent is null
        // and the caller's scroll view stays.
        if (p != null && b != null && b.parent is ViewGroup) (b.parent as ViewGroup).removeView(b)
        overlayParent = null
        bar = null
        holder = null
        // The label is removed from whatever parent holds it.
        pill?.let { (it.parent as? ViewGroup)?.removeView(it) }
        pill = null
        queue = ArrayList(); current = null
        // With no baseline, the next listen treats its first snapshot as a new baseline.
        baselineKey = null
    }
}
