/*
 * Overlays a partner-link effect on the mic seat grid and shows a relation card while the user has
 * a love or friend partner. start() adds a full-size FrameLayout host beside the grid and
 * subscribes to the room node for seat occupants and to the user node for partner ids. Each update
 * goes through requestRefresh, which merges bursts into one refresh() 100 ms later. refresh()
 * finds both seats and either pulses one emoji between neighbouring seats or runs a 420 ms loop of
 * particles flying between distant ones. Every timer shares one main-looper Handler, so removing
 * its callbacks cancels pending refreshes and the flight loop together.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * RoomCpOverlay — shows the user's love/friend partner link over the mic grid:
 * a pulsing emoji between neighbouring seats, or particles flying between distant seats,
 * and the relation card (view_cp_relation_banner) while the user has a partner.
 */
class RoomCpOverlay(
    private val activity: Activity,
    private val micRecycler: RecyclerView,
    private val adapter: MicAdapter
) {
    /**
     * Overlay layer created once by start(); stop() leaves it attached, so later starts reuse it,
     * and every overlay view is positioned in its coordinates.
     */
    private var host: FrameLayout? = null
    /**
     * Single main-looper handler shared by the refresh debounce and the particle loop;
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Current CP state
    private var myUid = ""
    /**
     * Matched against the seat entries, so it must be in the same form (display id or user id)
     * that the room writes into its mics.
     */
    private var myDisplayId = ""
    private var roomId = ""
    /**
     * Partner ids from the user node; empty means no partner, and refresh() prefers love over
     * friend.
     */
    private var lovePartner = ""
    private var friendPartner = ""
    
    // Display id (or user id) of the occupant of each seat, filled from the room's mics
    private val seatDisplay = ArrayList<String>()
    
    // Particles and animation
    private val particles = ArrayList<View>()
    /**
     * Reused pulsing emoji view; its tag holds the running AnimatorSet once the pulse has started.
     */
    private var adjacentView: View? = null
    private var card: View? = null
    /**
     * flyRunning keeps the particle loop alive and stops startFlying from launching a second loop;
     * refreshScheduled suppresses duplicate refresh posts.
     */
    private var flyRunning = false
    private var flyScheduled = false
    private var refreshScheduled = false

    private var micsListener: ValueEventListener? = null
    private var partnerListener: ValueEventListener? = null

    fun start(uid: String, dispId: String, room: String) {
        // A non-empty uid means a session is live; stop() must detach its listeners using the old
        // room and uid before they are overwritten here.
        if (myUid.isNotEmpty()) stop()
        myUid = uid; myDisplayId = dispId; roomId = room

        val rv = micRecycler.parent
        // The host goes into the grid's grandparent when that is a FrameLayout, so it stacks above
        // the grid's container; otherwise it goes into the parent itself. The host == null check
        // keeps repeated starts from stacking hosts.
        if (rv != null && host == null) {
            val fp = if (rv.parent is FrameLayout) rv.parent as FrameLayout else null
            val h = FrameLayout(activity).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
            if (fp != null) fp.addView(h) else (rv as ViewGroup).addView(h)
            host = h
        }

        val ref = RvDatabase.getInstance().getReference()

        // Seat occupants; the seat count honours a still-running enlargement
        micsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                seatDisplay.clear()
                val mics = snapshot.child("mics")
                // Seat count: the enlarged value applies only while enlarged_until is in the
                // future, otherwise maxSeats (default 15), capped at 30. E.g. maxSeats 10 with
                // enlarged 20 until a future time gives 20; once that time passes, 10.
                val maxSeats = snapshot.child("settings").child("maxSeats").getValue(Int::class.java) ?: 15
                var seats = snapshot.child("settings").child("enlarged_maxSeats").getValue(Int::class.java) ?: 0
                // Read through toString so the timestamp parses whether it is stored as a number
                // or as text; missing or unparsable values become 0, which counts as expired.
                val enlargedUntil = snapshot.child("settings").child("enlarged_until").value?.toString()?.toLongOrNull() ?: 0L
                if (seats <= 0 || enlargedUntil <= System.currentTimeMillis()) {
                    seats = maxSeats
                }
                seats = seats.coerceAtMost(30)
                // List position i is seat_i, so indexes here match the adapter positions used by
                // seatCenter; empty seats become empty strings.
                for (i in 0 until seats) {
                    val seat = mics.child("seat_$i")
                    seatDisplay.add(
                        seat.child("displayId").value?.toString()
                            ?: seat.child("userId").value?.toString()
                            ?: ""
                    )
                }
                requestRefresh()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.child("rooms").child(roomId).addValueEventListener(micsListener!!)

        // Partner data of the current user
        partnerListener = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                lovePartner = snap.child("cpPartner").value?.toString() ?: ""
                friendPartner = snap.child("friendPartner").value?.toString() ?: ""
                requestRefresh()
                // The card is reloaded on every partner change but not on seat changes, since it
                // depends only on the relations.
                loadCard()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.child("users").child(myUid).addValueEventListener(partnerListener!!)
    }

    fun stop() {
        // Cancels pending refreshes and the particle loop before any views are removed.
        handler.removeCallbacksAndMessages(null)
        clearAll()
        micsListener?.let { RvDatabase.getInstance().getReference().child("rooms").child(roomId).removeEventListener(it) }
        // Must run before myUid is cleared below, because the listener path is rebuilt from the
        // current room and uid.
        partnerListener?.let { RvDatabase.getInstance().getReference().child("users").child(myUid).removeEventListener(it) }
        micsListener = null
        partnerListener = null
        card?.let { host?.removeView(it) }; card = null
        lovePartner = ""; friendPartner = ""; myUid = ""
    }

    /** Relation card: love before friend, as the hearts; removed once no relation is left. */
    private fun loadCard() {
        val uid = myUid
        CpManager.loadCpRelations(uid) { res ->
            val rel = res.relations.firstOrNull()
            // The uid was captured before the async call; if stop() or a new start() changed myUid
            // meanwhile, the result is dropped. The level callback repeats the same check.
            if (uid != myUid) return@loadCpRelations
            // With no relation left, the card is removed.
            if (rel == null) { card?.let { host?.removeView(it) }; card = null; return@loadCpRelations }
            CpManager.loadCpLevel(uid) { _, level -> if (uid == myUid) bindCard(res, rel, level) }
        }
    }

    private fun bindCard(res: CpManager.CpRelationsResult, rel: CpManager.CpRelation, level: Int) {
        val h = host ?: return
        // Inflated once and anchored bottom-centre in the host; later binds only rewrite its
        // fields.
        val v = card ?: LayoutInflater.from(activity).inflate(R.layout.view_cp_relation_banner, h, false).also {
            h.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)); card = it
        }
        val love = rel.type == "love"
        val (nextDays, progress) = CpManager.nextMilestone(rel.since)
        v.findViewById<TextView>(R.id.txtCpNameA).text = res.myName.ifEmpty { res.myDisplayId }
        v.findViewById<TextView>(R.id.txtCpNameB).text = rel.partnerName
        v.findViewById<TextView>(R.id.txtCpType).text = L10n.t(if (love) "سي بي حب" else "سي بي صداقة")
        v.findViewById<TextView>(R.id.txtCpHeart).text = if (love) "💕" else "🤝"
        v.findViewById<TextView>(R.id.txtCpSince).text = L10n.t("معاً منذ %1\$s", CpManager.durationLabel(rel.since))
        v.findViewById<TextView>(R.id.txtCpLevel).text = L10n.t("المستوى %1\$d", level)
        v.findViewById<TextView>(R.id.txtCpNext).text = L10n.t("المحطة القادمة: %1\$d يوم", nextDays)
        // The milestone progress fraction is scaled to the bar's 0–100 range, e.g. 0.42 becomes
        // 42.
        v.findViewById<ProgressBar>(R.id.barCpProgress).progress = (progress * 100).toInt()
        showAvatar(v.findViewById(R.id.imgCpA), res.myImage)
        showAvatar(v.findViewById(R.id.imgCpB), rel.partnerImage)
    }

    private fun showAvatar(img: ImageView, url: String) {
        // An empty URL falls back to the system default icon; otherwise Glide loads a bitmap into
        // CpAvatarTarget.
        if (url.isEmpty()) img.setImageResource(android.R.drawable.sym_def_app_icon)
        else Glide.with(activity).asBitmap().load(url).into(CpAvatarTarget(img))
    }

    private fun requestRefresh() {
        // The first call schedules a refresh 100 ms out and later calls inside that window are
        // ignored, so three quick snapshot updates cause a single refresh.
        if (refreshScheduled) return
        refreshScheduled = true
        handler.postDelayed({
            refreshScheduled = false
            refresh()
        }, 100)
    }

    private fun refresh() {
        // The love partner wins when both are set, and the emoji follows the same choice.
        val partner = if (lovePartner.isNotEmpty()) lovePartner else friendPartner
        val emoji = if (lovePartner.isNotEmpty()) "💕" else "🤝"
        val myId = myDisplayId
        
        // Any missing piece removes all effects, so no stale pulse or particles remain when the
        // partner leaves or the host is absent.
        if (myId.isEmpty() || partner.isEmpty() || host == null || seatDisplay.isEmpty()) {
            clearAll()
            return
        }

        // indexOf returns the first match, so an id listed on two seats resolves to the lower
        // seat.
        val myIdx = seatDisplay.indexOf(myId)
        val partIdx = seatDisplay.indexOf(partner)
        
        // Both must be seated
        if (myIdx < 0 || partIdx < 0) {
            clearAll()
            return
        }

        val pA = seatCenter(myIdx) ?: run { clearAll(); return }
        val pB = seatCenter(partIdx) ?: run { clearAll(); return }
        val cols = adapter.getGridColumns().coerceAtLeast(1)
        // With 5 columns: seats 3 and 4 share row 0 and differ by 1, so they are adjacent. Seats 4
        // and 5 differ by 1 but sit in rows 0 and 1, so they fly. Seats 2 and 7 differ by exactly
        // 5, so they count as vertical neighbours.
        val adjacent = (myIdx / cols == partIdx / cols) && (abs(myIdx - partIdx) == 1)
        val vertically = abs(myIdx - partIdx) == cols

        // Each branch tears down the other mode first, so the pulse and the particles never show
        // together.
        if (adjacent || vertically) {
            stopFlying()
            showAdjacent(pA, pB, emoji)
        } else {
            hideAdjacent()
            startFlying(pA, pB, emoji)
        }
    }

    /**
     * Seat center relative to the overlay — uses the actual itemView when it is laid out
     * and shown; falls back to grid math otherwise.
     */
    private fun seatCenter(seatIndex: Int): Pair<Float, Float>? {
        val h = host ?: return null
        // Results are relative to the host, so both the item and the host are measured on screen
        // and subtracted.
        val hLoc = IntArray(2); h.getLocationOnScreen(hLoc)

        // Preferred: live, bound item view
        val vh = micRecycler.findViewHolderForAdapterPosition(seatIndex)
        if (vh != null) {
            val v = vh.itemView
            // A zero-size or hidden holder is skipped because its screen location would not match
            // the visible seat.
            if (v.width > 0 && v.height > 0 && v.isShown) {
                val vLoc = IntArray(2); v.getLocationOnScreen(vLoc)
                return Pair(
                    (vLoc[0] - hLoc[0]) + v.width / 2f,
                    (vLoc[1] - hLoc[1]) + v.height / 2f
                )
            }
        }

        // Fallback: grid math (assumes equal-size cells)
        val cols = adapter.getGridColumns().coerceAtLeast(1)
        val cellW = (micRecycler.width - micRecycler.paddingLeft - micRecycler.paddingRight).toFloat() / cols
        val cellH = (micRecycler.height - micRecycler.paddingTop - micRecycler.paddingBottom).toFloat() /
                adapter.getGridRows().coerceAtLeast(1)
        // If the grid is not laid out yet, null makes refresh clear the effects; the next update
        // tries again.
        if (cellW <= 0f || cellH <= 0f) return null
        // E.g. 5 columns and seat 7 give column 2, row 1, so the centre lies 2.5 cell widths and
        // 1.5 cell heights past the padding.
        val col = seatIndex % cols
        val row = seatIndex / cols
        val rvLoc = IntArray(2); micRecycler.getLocationOnScreen(rvLoc)
        // When the grid sits in a HorizontalScrollView, its screen location already reflects the
        // scrolled-away distance, so the point follows the visible cell.
        val x = (rvLoc[0] - hLoc[0]) + micRecycler.paddingLeft + (col + 0.5f) * cellW
        val y = (rvLoc[1] - hLoc[1]) + micRecycler.paddingTop + (row + 0.5f) * cellH
        return Pair(x, y)
    }

    /**
     * Glowing emoji between two neighbouring seats with an endless scale pulse.
     */
    private fun showAdjacent(pa: Pair<Float, Float>, pb: Pair<Float, Float>, emoji: String) {
        val h = host ?: return
        var v = adjacentView
        if (v == null) {
            // Created once and reused
            v = TextView(activity).apply {
                // Emoji and size are fixed when the view is created; later refreshes only move it.
                text = emoji; textSize = cellSize() * 0.55f
                setTextColor(Color.parseColor("#FF4D6D"))
                gravity = android.view.Gravity.CENTER
                setShadowLayer(18f, 0f, 0f, Color.parseColor("#B0FF2E54"))
                layoutParams = FrameLayout.LayoutParams(-2, -2)
                alpha = 0f
                h.addView(this)
            }
            // The tag starts as a string marker and is replaced by the AnimatorSet when the pulse
            // starts; readers cast with as? AnimatorSet, so the string is ignored.
            adjacentView = v; v.tag = "cp_adjacent"
        }
        if (v == null) return

        val mx = (pa.first + pb.first) / 2f
        // Midpoint of the two seats, lifted by 28% of a cell.
        val my = ((pa.second + pb.second) / 2f) - cellSize() * 0.28f
        // Centres the view on that point using its measured size, which is 0 before its first
        // layout pass.
        v.x = mx - v.width / 2f; v.y = my - v.height / 2f

        // Start pulsing once; the running set is kept in the tag so it can be cancelled
        if (v.alpha != 1f) {
            v.alpha = 1f
            v.scaleX = 0.8f; v.scaleY = 0.8f
            
            val sX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1.08f, 0.96f, 1.06f).apply {
                duration = 1200; repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
            val sY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1.08f, 0.96f, 1.06f).apply {
                duration = 1200; repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
            val set = AnimatorSet().apply { playTogether(sX, sY); start() }
            v.tag = set
        }
    }

    private fun hideAdjacent() {
        // This also stops any particle loop, since all of the shared handler's callbacks are
        // removed.
        handler.removeCallbacksAndMessages(null); flyRunning = false; flyScheduled = false
        val v = adjacentView ?: return
        (v.tag as? AnimatorSet)?.cancel()
        host?.removeView(v); adjacentView = null
    }

    /**
     * Small flying emojis (30% of a cell, at least 14) sent one at a time,
     * alternating direction, every 420 ms.
     */
    private fun startFlying(pa: Pair<Float, Float>, pb: Pair<Float, Float>, emoji: String) {
        // While the loop runs, later calls return here, so the seat points captured in the
        // runnable stay as they were when it started.
        if (flyRunning) return
        flyRunning = true; flyScheduled = true

        // E.g. an 80 px cell gives 24; a 40 px cell would give 12, so the floor of 14 applies.
        val cell = max(cellSize() * 0.3f, 14f)

        var burstCount = 0
        val r = object : Runnable {
            override fun run() {
                if (flyRunning && host != null) {
                    // Even ticks fly from the user's seat to the partner's, odd ticks fly back.
                    val from = if (burstCount % 2 == 0) pa else pb
                    val to = if (burstCount % 2 == 0) pb else pa
                    spawnParticle(emoji, cell, from, to)
                    burstCount++
                }
                // The runnable reposts itself every 420 ms until flyRunning is cleared.
                if (flyRunning) {
                    flyScheduled = true
                    handler.postDelayed(this, 420)
                } else {
                    flyScheduled = false
                }
            }
        }
        handler.post(r)
    }

    private fun stopFlying() {
        flyRunning = false
        handler.removeCallbacksAndMessages(null)
        // Each removal is wrapped in try so that one failing view does not stop the rest.
        particles.forEach { try { host?.removeView(it) } catch (_: Exception) {} }
        particles.clear()
    }

    private fun spawnParticle(emoji: String, sz: Float, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val h = host ?: return
        val tv = TextView(activity).apply {
            text = if (emoji == "💕") listOf("\u2764\ufe0f", "💕", "💗").random() else "🤝"
            textSize = sz; gravity = android.view.Gravity.CENTER
        }
        h.addView(tv, FrameLayout.LayoutParams(-2, -2))
        particles.add(tv)
        tv.x = from.first - sz / 2f; tv.y = from.second - sz / 2f; tv.alpha = 0f

        // Arc height is 1.4 sizes, or less for short hops. With size 24, seats 200 px apart give
        // min(33.6, 94) = 33.6, and seats 20 px apart give min(33.6, 31) = 31.
        val lift = min(sz * 1.4f, sz + abs(from.first - to.first) * 0.35f)
        // A random 900 to 1399 ms keeps consecutive particles from moving in lockstep.
        val dur = (900 + Random.nextInt(500)).toLong()
        val ax = ObjectAnimator.ofFloat(tv, "x", from.first - sz / 2f, to.first - sz / 2f).apply { this.duration = dur; interpolator = LinearInterpolator() }
        val ay = ObjectAnimator.ofFloat(tv, "y", from.second - sz / 2f, from.second - lift - sz / 2f, to.second - sz / 2f).apply {
            this.duration = dur; interpolator = AccelerateInterpolator()
        }
        val af = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f).apply { this.duration = 250 }
        // The fade-out starts 300 ms before the end, so it finishes with the flight.
        val al = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f).apply { this.duration = 300; startDelay = dur - 300 }
        AnimatorSet().apply {
            playTogether(ax, ay, af, al)
            addListener(object : AnimatorListenerAdapter() {
                // Each particle removes itself when done, so the particles list holds only those
                // still in flight.
                override fun onAnimationEnd(animation: Animator) {
                    particles.remove(tv)
                    try { h.removeView(tv) } catch (_: Exception) {}
                }
            })
            start()
        }
    }

    private fun clearAll() {
        flyRunning = false
        // Resetting refreshScheduled matters here: the pending refresh was just cancelled, and
        // leaving the flag set would block every later requestRefresh.
        handler.removeCallbacksAndMessages(null); flyScheduled = false; refreshScheduled = false
        (adjacentView?.tag as? AnimatorSet)?.cancel()
        adjacentView?.let { host?.removeView(it) }; adjacentView = null
        particles.forEach { try { host?.removeView(it) } catch (_: Exception) {} }
        particles.clear()
    }

    /**
     * Cell width comes from seat 0's item when it is laid out, else from the grid's inner width
     * divided by the columns, else 80 before any layout.
     */
    private fun cellSize(): Float {
        val vh = micRecycler.findViewHolderForAdapterPosition(0)
        return if (vh != null && vh.itemView.width > 0) vh.itemView.width.toFloat()
        else { val c = adapter.getGridColumns().coerceAtLeast(1); val u = (micRecycler.width - micRecycler.paddingLeft - micRecycler.paddingRight).toFloat()
            if (u > 0 && c > 0) u / c else 80f }
    }
}
