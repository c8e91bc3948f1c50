/*
 * Shows the available games as swipeable pages with dot indicators inside a bottom sheet, and
 * opens the chosen game's activity with the room, display and user ids this sheet received as
 * arguments. onCreate reads those ids. onCreateView loads the games, wires the pager and dots, and
 * requests the user's coin balance, applying it through a main-thread handler. onStart sizes the
 * sheet and clears its backgrounds, and both onDestroyView and onDismiss drop pending handler
 * posts so a late balance result does not touch the discarded view.
 */
package com.valmerix.app

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class GameBottomSheet : BottomSheetDialogFragment() {

    private var roomId    = ""
    private var displayId = ""
    private var userId    = ""
    /**
     * Balance updates are posted here, and its queue is cleared in onDestroyView and onDismiss.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments become empty strings, and an empty userId skips the balance request
        // below.
        roomId    = arguments?.getString("roomId")    ?: ""
        displayId = arguments?.getString("displayId") ?: ""
        userId    = arguments?.getString("userId")    ?: ""
    }

    override fun onCreateView(inf: LayoutInflater, box: ViewGroup?, s: Bundle?): View {
        val v = inf.inflate(R.layout.sheet_games, box, false)

        val pager    = v.findViewById<ViewPager2>(R.id.gamePager)
        val llDots   = v.findViewById<LinearLayout>(R.id.llPageDots)
        val tvSub    = v.findViewById<TextView>(R.id.tvGamesSub)
        val tvBal    = v.findViewById<TextView>(R.id.tvGameCoinPill)

        v.findViewById<View>(R.id.btnCloseGames).setOnClickListener { btn ->
            btn.animate().scaleX(.85f).scaleY(.85f).setDuration(90)
                .withEndAction { dismiss() }.start()
        }

        // Runs before getPages and getAllGames are read further down.
        GameRepository.loadGames()

        val pages = GameRepository.getPages()

        // The count comes from getAllGames, while the choice of text depends only on whether any
        // page holds at least one game.
        tvSub.text = if (pages.any { it.isNotEmpty() })
            "اختر لعبتك وابدأ الحظ • ${GameRepository.getAllGames().size} لعبة" else "لا توجد ألعاب متاحة حالياً"

        // Unknown game names make intentFor return null, so a tap on them does nothing. Otherwise
        // all three ids are passed on as extras.
        pager.adapter = GamePagerAdapter(pages) { game ->
            intentFor(game.name)?.let { intent ->
                intent.putExtra("roomId",    roomId)
                intent.putExtra("displayId", displayId)
                intent.putExtra("userId",    userId)
                startActivity(intent)
            }
        }

        // Page 0 starts active, and every page change rebuilds the whole row of dots.
        buildDots(llDots, pages, 0)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = buildDots(llDots, pages, position)
        })

        // Live coin balance
        if (userId.isNotEmpty()) {
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                if (!isAdded) return@getCoinsByUid
                // isAdded is checked again when the post runs, because the fragment can be
                // detached between the callback and the post running.
                main.post {
                    if (isAdded) tvBal.text = "🪙 ${coins.formatShort()}"
                }
            }
        }

        return v
    }

    private fun buildDots(ll: LinearLayout, pages: List<List<GameModel>>, active: Int) {
        // Clears the old dots so each rebuild replaces the row instead of adding to it.
        ll.removeAllViews()
        val dp = resources.displayMetrics.density
        pages.forEachIndexed { i, _ ->
            val dot = View(requireContext())
            val isA = i == active
            // At density 2.0 the active dot is 36×14 px, an inactive one is 14×14 px, and each has
            // 6 px of margin on both sides.
            dot.layoutParams = LinearLayout.LayoutParams(
                (if (isA) 18 else 7).let { (it * dp).toInt() },
                (7 * dp).toInt()
            ).also { it.marginStart = (3 * dp).toInt(); it.marginEnd = (3 * dp).toInt() }
            dot.setBackgroundResource(
                if (isA) R.drawable.g_indicator_on else R.drawable.g_indicator_off
            )
            ll.addView(dot)
        }
    }

    /**
     * 1,234,567 gives "1.23M", 25,400 gives "25.4K", 9,999 gives "9,999" with the locale's
     * grouping, and 999 gives "999".
     */
    private fun Long.formatShort(): String = when {
        this >= 1_000_000L -> String.format("%.2fM", this / 1_000_000.0)
        this >= 10_000L    -> String.format("%.1fK", this / 1_000.0)
        this >= 1_000L     -> String.format("%,d", this)
        else               -> toString()
    }

    // ── intent routing ───────────────────────────────────────────────────────
    // Maps a game name to its activity; unknown names open nothing.
    private fun intentFor(name: String): Intent? {
        // Matching is exact and case-sensitive against the game's name.
        val cls: Class<*> = when (name) {
            "Pyramid Slots" -> PyramidSlotsActivity::class.java
            "Lucky 77"      -> Lucky77Activity::class.java
            "Challenge"     -> ChallengeActivity::class.java
            "Trix"          -> TrixActivity::class.java
            "King & Queen"  -> KingQueenActivity::class.java
            "Lucky"         -> LuckyGameActivity::class.java
            "WorldCup"      -> WorldCupActivity::class.java
            "Greedy Lion"   -> GreedyLionActivity::class.java
            "Olympus"       -> OlympusActivity::class.java
            "Football"      -> FootballGameActivity::class.java
            "Smash Eggs"    -> SmashEggsActivity::class.java
            "Fishing"       -> FishingGameActivity::class.java
            "Lucky Card"    -> LuckyCardActivity::class.java
            "Fishing PK"    -> FishingPKActivity::class.java
            else -> null
        } ?: return null
        return Intent(requireContext(), cls)
    }

    override fun onStart() {
        super.onStart()
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
            // The multiplication happens before the integer division, so a 2000 px screen gives
            // 1640 px.
            it.layoutParams.height = resources.displayMetrics.heightPixels * 82 / 100
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog?.window?.setBackgroundDrawable(
            Color.TRANSPARENT.toDrawable()
        )
    }

    private fun Int.toDrawable() = ColorDrawable(this)

    override fun onDestroyView() {
        // Drops any balance update still queued so it cannot write to a destroyed view.
        main.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        main.removeCallbacksAndMessages(null)
        super.onDismiss(dialog)
    }
}
