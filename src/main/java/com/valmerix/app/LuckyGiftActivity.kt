/*
 * Shows a grid of lucky gifts and sends one to the mic seats picked in a second grid, for the room
 * and user passed in the intent. onCreate reads the extras and binds the views. It then starts
 * several async loads: the gift catalogue with each gift's odds, the mic seats, the user's coin
 * balance and the shared pool balance. A main-looper Handler re-polls the pool balance every 10
 * seconds until onDestroy clears it. Tapping a gift runs sendLuckyGift, which checks the selection
 * and balance, blocks repeat taps with isSending, and in the sender callback reloads the balances
 * and animates the status text; every view update from a callback goes through runOnUiThread.
 */
package com.valmerix.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.gifts.GiftSender
import com.valmerix.rvdb.RvDatabase

class LuckyGiftActivity : AppCompatActivity() {

    companion object {
        /**
         * Runs once, when the companion is first loaded, and hands L10n.register pairs of Arabic
         * screen texts with their English texts.
         */
        init {
            L10n.register(mapOf(
                "هدايا المحظوظ" to "Lucky Gifts",
                "رصيد هدايا المحظوظ" to "Lucky Gift Pool",
                "اختر مستلم(ين) للهدية أولاً" to "Select recipient(s) first",
                "رصيدك غير كافٍ!" to "Not enough coins!",
                "جاري الإرسال..." to "Sending...",
                "خطأ في الإرسال" to "Sending error"
            ))
        }
    }

    private lateinit var tvCoins: TextView
    private lateinit var tvPoolBalance: TextView
    private lateinit var tvStatus: TextView
    private lateinit var rvGifts: RecyclerView
    private lateinit var btnRefresh: ImageButton
    private lateinit var micRecycler: RecyclerView
    private lateinit var micAdapter: MicAdapter
    private lateinit var giftAdapter: LuckyGiftAdapter

    private var roomId = ""
    private var displayId = ""
    private var userId = ""
    private var userCoins = 0L
    private var poolBalance = 0L
    /**
     * Set just before the send call and cleared in the sender callback or on the early exit after
     * it, so a second tap during a send does nothing.
     */
    private var isSending = false
    /**
     * Carries both the pool poll and the delayed hiding of the status label; onDestroy drops
     * everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    data class LuckyGiftItem(
        val id: String,
        val name: String,
        val price: Int,
        val emoji: String,
        val winChance: Double,
        val minMultiplier: Int,
        val maxMultiplier: Int
    ) {
        // Turns the win chance into "1 in N" with one decimal, for example winChance 0.25 gives
        // odds 4.0. A zero or negative chance returns a fixed text instead of dividing by it.
        fun chanceLabel(): String {
            if (winChance <= 0) return "مستحيل"
            val odds = 1.0 / winChance
            return "≈1 من ${"%.1f".format(odds)}"
        }
    }

    private var luckyGifts: List<LuckyGiftItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_gift)

        // A missing extra becomes an empty string rather than null.
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""

        tvCoins = findViewById(R.id.tvCoins)
        tvPoolBalance = findViewById(R.id.tvPoolBalance)
        tvStatus = findViewById(R.id.tvStatus)
        rvGifts = findViewById(R.id.rvGifts)
        btnRefresh = findViewById(R.id.btnRefresh)
        micRecycler = findViewById(R.id.micRecycler)

        setupRecyclerView()
        setupMicRecycler()
        loadCoins()
        loadPoolBalance()
        startPoolBalanceUpdater()

        btnRefresh.setOnClickListener { loadPoolBalance() }

        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        rvGifts.layoutManager = GridLayoutManager(this, 3)
        // The adapter starts with the still-empty luckyGifts list, and loadLuckyGifts fills it
        // later through submit.
        giftAdapter = LuckyGiftAdapter(luckyGifts) { gift ->
            sendLuckyGift(gift)
        }
        rvGifts.adapter = giftAdapter
        loadLuckyGifts()
    }

    private fun loadLuckyGifts() {
        GiftRepository.loadAdminGifts({
            val items = mutableListOf<LuckyGiftItem>()
            // Only catalogue entries whose type is "lucky" are kept; if there are none, an empty
            // list is submitted and no odds are requested.
            val allLucky = GiftRepository.getAllGifts().filter { it.type == "lucky" }
            if (allLucky.isEmpty()) {
                runOnUiThread { giftAdapter.submit(items) }
                return@loadAdminGifts
            }
            // Each gift's odds arrive separately; the list is refreshed as each one comes in
            for (gift in allLucky) {
                // Each odds response appends to the shared items list and submits a fresh copy, so
                // gifts appear in the order their odds arrive rather than in catalogue order. A
                // gift whose odds never come back is never shown.
                LuckyGiftPoolManager.loadOdds(gift.id) { odds ->
                    items.add(
                        LuckyGiftItem(
                            gift.id,
                            gift.name,
                            gift.price,
                            gift.image.ifEmpty { "🎰" },
                            odds.winChance,
                            odds.minMultiplier,
                            odds.maxMultiplier
                        )
                    )
                    runOnUiThread {
                        luckyGifts = items.toList()
                        giftAdapter.submit(luckyGifts)
                    }
                }
            }
        }, displayId)
    }

    private fun setupMicRecycler() {
        micRecycler.layoutManager = GridLayoutManager(this, 6)
        // Tapping a seat does nothing here; sendLuckyGift reads the adapter's selection later
        // through getSelectedMics.
        micAdapter = MicAdapter(mutableListOf(), { _ -> })
        micRecycler.adapter = micAdapter
        loadMicData()
    }

    private fun loadMicData() {
        val rootRef = RvDatabase.getInstance().getReference("rooms").child(roomId)
        MicManager(rootRef, userId, displayId).loadMic(micAdapter)
    }

    private fun loadCoins() {
        // A non-empty userId looks the balance up by uid, otherwise by displayId. Both branches
        // store it in userCoins and refresh the label on the UI thread.
        if (userId.length > 0) {
            FishingCoinManager.getCoinsByUid(userId) { bal ->
                userCoins = bal
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            FishingCoinManager.getCoins(displayId) { bal ->
                userCoins = bal
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    private fun updateCoinDisplay() {
        tvCoins.text = "💰 $userCoins كوينز"
    }

    private fun loadPoolBalance() {
        LuckyGiftPoolManager.getPoolBalance { balance ->
            poolBalance = balance
            runOnUiThread {
                tvPoolBalance.text = "🎁 رصيد هدايا المحظوظ: $poolBalance كوينز"
            }
        }
    }

    // Refreshes the pool balance every 10 seconds while the activity is alive
    private fun startPoolBalanceUpdater() {
        // The runnable reschedules itself only while the activity is neither finishing nor
        // destroyed. Its first run is 10 s after start because onCreate already loaded the balance
        // once directly.
        val updater = object : Runnable {
            override fun run() {
                if (!isFinishing && !isDestroyed) {
                    loadPoolBalance()
                    handler.postDelayed(this, 10000)
                }
            }
        }
        handler.postDelayed(updater, 10000)
    }

    private fun sendLuckyGift(gift: LuckyGiftItem) {
        // Checks run in order: a send in flight, a mic list present, at least one seat picked,
        // then enough coins.
        if (isSending) return

        val recycler = findViewById<RecyclerView>(R.id.micRecycler)
        if (recycler == null) {
            showToast("لا يمكن العثور على قائمة المايكات")
            return
        }
        val microphones = (recycler.adapter as? MicAdapter)?.getSelectedMics() ?: emptyList()

        if (microphones.isEmpty()) {
            showToast("اختر مستلم(ين) للهدية أولاً")
            return
        }

        // One gift is sent, so the cost is just its price; with price 500 and 499 coins the toast
        // fires. userCoins is the last loaded value, not a fresh read.
        val total = gift.price.toLong()
        if (userCoins < total) {
            showToast("رصيدك غير كافٍ! يلزم $total كوينز")
            return
        }

        // The flag is raised before the sender id check, so that exit has to lower it by hand.
        isSending = true
        tvStatus.text = "جاري الإرسال..."
        tvStatus.visibility = View.VISIBLE

        val senderId = userId
        if (senderId.isEmpty()) {
            showToast("خطأ في معرف المستخدم")
            isSending = false
            return
        }

        // Prefers the catalogue Gift for name, image, sound and effect. If the id is no longer in
        // the repository, it builds one whose image, sound and effect strings are derived from the
        // gift id.
        val giftForSender = GiftRepository.getAllGifts().find { it.id == gift.id } ?: Gift(
            id = gift.id,
            name = gift.name,
            price = gift.price,
            image = "gift_${gift.id}",
            sound = "${gift.id}_sound",
            effect = gift.id,
            type = "lucky"
        )

        // Passes a count of 1 and the target mode "mic" together with the picked seats.
        GiftSender.sendLuckyGift(
            roomId,
            displayId,
            senderId,
            gift.id,
            giftForSender.name,
            giftForSender.effectiveImage(),
            giftForSender.sound,
            giftForSender.effect,
            giftForSender.price,
            1,
            "mic",
            microphones
        ) { success, msg ->
            runOnUiThread {
                // Either result shows the message, clears the flag and reloads coins. Only success
                // also reloads the pool and plays the scale animation; in both cases the status
                // hides 3 s later.
                tvStatus.text = msg
                isSending = false

                if (success) {
                    loadCoins()
                    loadPoolBalance()
                    playWinAnimation()
                } else {
                    loadCoins()
                }

                handler.postDelayed({
                    tvStatus.visibility = View.GONE
                }, 3000)
            }
        }
    }

    private fun playWinAnimation() {
        // Grows the status text to 1.2× over 200 ms with an overshoot, then its end action shrinks
        // it back to 1× in another 200 ms.
        tvStatus.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(200)
            .setInterpolator(OvershootInterpolator())
            .withEndAction {
                tvStatus.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
            .start()
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every queued runnable, which stops the poll chain and the pending
        // hide.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Keeps its own mutable copy of the list, so later changes to the caller's list don't reach it
     * until submit is called.
     */
    class LuckyGiftAdapter(
        gifts: List<LuckyGiftItem>,
        private val onClick: (LuckyGiftItem) -> Unit
    ) : RecyclerView.Adapter<LuckyGiftAdapter.VH>() {

        private val items = gifts.toMutableList()

        /**
         * Replaces the whole list and redraws every cell; there is no item-level diffing.
         */
        fun submit(newItems: List<LuckyGiftItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val container: View = view
            val ivIcon: TextView = view.findViewById(R.id.ivIcon)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvPrice: TextView = view.findViewById(R.id.tvPrice)
            val tvMultiplier: TextView = view.findViewById(R.id.tvMultiplier)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = View.inflate(parent.context, R.layout.item_lucky_gift, null)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.ivIcon.text = item.emoji
            holder.tvName.text = item.name
            holder.tvPrice.text = "${item.price} كوينز"
            // With winChance 0.1, minMultiplier 2 and maxMultiplier 10, this reads "🎯 ≈1 من 10.0 ·
            // ×2..×10".
            holder.tvMultiplier.text = "🎯 ${item.chanceLabel()} · ×${item.minMultiplier}..×${item.maxMultiplier}"
            // The listener is set on every bind, so a recycled cell always reports the item it
            // currently shows.
            holder.container.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size
    }
}
