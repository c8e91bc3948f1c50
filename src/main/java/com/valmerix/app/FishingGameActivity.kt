/*
 * Runs a tap-to-shoot fishing game in which every shot is a coin bet settled by GameEconomyApi. A
 * self-reposting Runnable on the main-thread handler spawns fish views into gameArea. A
 * ValueAnimator drives each fish across the screen, and parallel maps keyed by the view track its
 * labels, HP and animator until removeFish drops it from all of them. Tapping a fish selects it,
 * aims the cannon and calls fire, which locks the fire button until the round reply, applies the
 * returned balance, then either explodes the fish or lowers its HP. The gameRunning flag gates the
 * spawn loop and the delayed removals, and onDestroy clears it before cancelling timers, animators
 * and the balance listener.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.valmerix.app.rv.GameEconomyApi
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class FishingGameActivity : AppCompatActivity() {

    private lateinit var tvCoins: TextView
    private lateinit var tvGunPower: TextView
    private lateinit var tvCostPerShot: TextView
    private lateinit var tvWinEffect: TextView

    private lateinit var btnFire: Button
    private lateinit var btnGunUp: Button
    private lateinit var btnGunDown: Button

    private lateinit var gameArea: FrameLayout
    private lateinit var cannonView: CannonView

    /**
     * Local copy of the balance, overwritten by loadCoins, refreshCoins and each committed round
     * reply. It only gates fire through FishingEngine.canShoot and feeds tvCoins; nothing in this
     * class writes it back to the database.
     */
    private var userCoins = 0L
    /**
     * Read from the launch intent and only written to the log by this class.
     */
    private var roomId = ""
    /**
     * When userId is empty, every balance read and round falls back to displayId; when userId is
     * set, displayId is never sent to the round call.
     */
    private var displayId = "" // رقم العرض
    private var userId = "" // UID الحقيقي لعمليات قاعدة البيانات

    /**
     * Index into gunLevels, kept within 0..gunLevels.size - 1 by the up and down buttons. After
     * updateGun, gunPower is the level at this index; for example, index 2 gives a 1000-coin bet
     * per shot.
     */
    private var gunIndex = 0
    private var gunPower = 100

    /**
     * Set true in startGame and false in onDestroy. Once it is false, the spawn loop stops
     * reposting, and the delayed removals, animation-end removals and win label are skipped.
     */
    private var gameRunning = false

    /**
     * Main-looper handler shared by the spawn loop, delayed fish removal and label timers, so the
     * single removeCallbacksAndMessages(null) in onDestroy drops all of them.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Per-fish state keyed by the fish view itself: multiplier label, HP label and remaining hits.
     * Presence in fishHpMap is what fire treats as the fish still being in play.
     */
    private val fishTextMap = HashMap<View, TextView>()
    private val fishHpTextMap = HashMap<View, TextView>()
    private val fishHpMap = HashMap<View, Int>()

    /**
     * Movement animator per fish, kept so removeFish and onDestroy can cancel it.
     */
    private val fishAnimators = HashMap<View, ValueAnimator>()

    /**
     * The fish the next shot targets; set by tapping a fish and cleared when that fish is resolved
     * or removed.
     */
    private var selectedFish: View? = null

    private val resolvedFish = HashSet<View>() // قفل: منع انفجار مكرر للسمكة الواحدة

    // مستويات القوة (تكلفة الطلقة الواحدة)
    private val gunLevels = intArrayOf(100, 500, 1000, 5000, 10000, 50000, 100000)

    // سجل تدقيق: يطبع أحداث رصيد المستخدم مع الوقت
    private fun logCoin(msg: String) {
        // The wall-clock prefix lets balance events from this screen be lined up against the WATCH
        // entries from the database listener.
        Log.d("COIN_TRACE", "${System.currentTimeMillis()} | $msg")
    }

    // ===== LIFECYCLE =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings. An empty userId switches balance reads and rounds
        // to the displayId path and skips the watch listener.
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""

        logCoin("OPEN-FISHING roomId=$roomId displayId=$displayId userId=$userId")

        setContentView(R.layout.activity_fishing_game)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        // Views must be bound before loadCoins, whose callback writes tvCoins, and before
        // startGame, which wires the buttons and spawns fish into gameArea.
        initViews()
        loadCoins()
        startGame()
        attachCoinRevertWatch()
    }

    // ===== تشخيص: مراقبة أي تعديل لرصيد users/$userId/coins أثناء اللعب =====

    private var coinWatch: ValueEventListener? = null

    /**
     * Adds a listener that only logs each value of users/<userId>/coins, so balance changes made
     * elsewhere during play show up in the COIN_TRACE log; it never touches userCoins. The
     * listener is kept in coinWatch so onDestroy can detach it.
     */
    private fun attachCoinRevertWatch() {
        if (userId.isEmpty()) return

        val ref = RvDatabase.getInstance().getReference("users").child(userId).child("coins")

        coinWatch =
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val v = snapshot.getValue(Long::class.java)

                    logCoin("WATCH users/$userId/coins = $v @ ${System.currentTimeMillis()}")
                }

                override fun onCancelled(error: DatabaseError) {}
            }

        ref.addValueEventListener(coinWatch!!)
    }

    override fun onPause() {
        super.onPause()
        logCoin("LIFECYCLE-PAUSE userCoins=$userCoins (لا إعادة كتابة رصيد هنا)")
    }

    override fun onStop() {
        super.onStop()
        logCoin("LIFECYCLE-STOP userCoins=$userCoins (لا إعادة كتابة رصيد هنا)")
    }

    override fun onDestroy() {
        super.onDestroy()

        gameRunning = false

        // A fresh reference to the same path is built to detach the listener, because the
        // reference from attachCoinRevertWatch was not stored; removal matches on the listener
        // object.
        coinWatch?.let { listener ->
            if (userId.isNotEmpty()) {
                RvDatabase.getInstance().getReference("users").child(userId).child("coins")
                    .removeEventListener(listener)
            }
        }
        coinWatch = null

        // Drops the pending spawn Runnable and every postDelayed removal or label step, so none of
        // them runs after destroy.
        handler.removeCallbacksAndMessages(null)

        logCoin("LIFECYCLE-DESTROY userCoins=$userCoins (لا إعادة كتابة رصيد هنا)")

        // Listeners are removed before cancel because cancelling a running animator fires
        // onAnimationEnd, which would otherwise call removeFish; gameRunning is already false here
        // as a second guard.
        fishAnimators.forEach {
                (_, v) ->
            v.removeAllListeners()
            v.cancel()
        }

        // Only the bookkeeping is cleared here; the fish views are left in gameArea.
        fishAnimators.clear()
        fishTextMap.clear()
        fishHpTextMap.clear()
        fishHpMap.clear()

        selectedFish = null
    }

    // ===== INIT =====

    private fun initViews() {
        gameArea = findViewById(R.id.gameArea)
        cannonView = findViewById(R.id.cannonView)

        tvCoins = findViewById(R.id.tvCoins)
        tvGunPower = findViewById(R.id.tvGunPower)
        tvCostPerShot = findViewById(R.id.tvCostPerShot)
        tvWinEffect = findViewById(R.id.tvWinEffect)

        btnFire = findViewById(R.id.btnFire)
        btnGunUp = findViewById(R.id.btnGunUp)
        btnGunDown = findViewById(R.id.btnGunDown)

        // مشهد الصيد خلف كل العناصر الأخرى
        val sceneView = FishingSceneView(this)
        // Index 0 puts the scene under every view added to gameArea later, so fish, labels,
        // bullets and effects all draw above it.
        gameArea.addView(
            sceneView,
            0,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    // ===== COINS =====

    private fun loadCoins() {
        // الرصيد الطازج من UID الحقيقي
        if (userId.isNotEmpty()) {
            // userCoins is assigned inside the callback, and the display update is posted with
            // runOnUiThread so it runs on the main thread whichever thread delivers the callback.
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                logCoin("LOAD-BALANCE userId=$userId users/$userId/coins = $userCoins")
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins
                logCoin("LOAD-BALANCE displayId=$displayId -> $userCoins")
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    /** إعادة جلب الرصيد وتحديث العرض */
    private fun refreshCoins() {
        // Same two-path read as loadCoins. It is called after an uncommitted round so the display
        // matches the stored balance again.
        if (userId.isNotEmpty()) {
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                logCoin("REFRESH-BALANCE users/$userId/coins = $userCoins")
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins
                logCoin("REFRESH-BALANCE displayId=$displayId -> $userCoins")
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    private fun updateCoinDisplay() {
        tvCoins.text = "💰 ${formatNumber(
            userCoins
        )}"
    }

    /**
     * Plain toString with no digit grouping, so 1500000 shows as 1500000; every coin and gun label
     * goes through it.
     */
    private fun formatNumber(n: Long): String {
        return n.toString()
    }

    // ===== GAME =====

    private fun startGame() {
        // updateGun runs first so the gun labels match gunIndex before any shot; the first fish
        // appears 500 ms after createFishLoop.
        gameRunning = true

        updateGun()
        createFishLoop()

        btnGunUp.setOnClickListener {
            // The bound check keeps gunIndex at most 6, the last index of the seven levels; at the
            // top, a press does nothing.
            if (gunIndex <
                gunLevels.size - 1) {
                gunIndex++
                updateGun()
            }
        }

        btnGunDown.setOnClickListener {
            // At index 0 a press does nothing, so the lowest bet stays 100.
            if (gunIndex >
                0) {
                gunIndex--
                updateGun()
            }
        }

        btnFire.setOnClickListener {
            fire()
        }
    }

    // ===== GUN =====

    private fun updateGun() {
        // This value is the bet for each shot; tvCostPerShot only shows a fixed localized caption,
        // not the amount.
        gunPower =
            gunLevels[gunIndex]
        tvGunPower.text = formatNumber(
            gunPower.toLong()
        )

        tvCostPerShot.text =
            L10n.t("لكل طلقة")
    }

    // ===== AIM =====

    private fun aimAtFish(fish: View) {
        // Both positions are in screen coordinates, so the angle does not depend on which
        // container holds each view.
        val cannonPos = IntArray(
            2
        )
        val fishPos = IntArray(
            2
        )

        cannonView.getLocationOnScreen(
            cannonPos
        )
        fish.getLocationOnScreen(
            fishPos
        )

        // نقطة الدوران قرب قاعدة المدفع
        val cannonX = cannonPos[0] + cannonView.width / 2f
        // The pivot sits at 80% of the cannon's height, near its base, rather than at its centre.
        val cannonY = cannonPos[1] + cannonView.height * 0.8f

        val fishX = fishPos[0] + fish.width / 2f
        val fishY = fishPos[1] + fish.height / 2f

        val dx = fishX - cannonX
        // dy is flipped so that upward is positive. atan2(dx, dy) then gives 0° for a fish
        // straight above the pivot, positive angles to the right and negative ones to the left.
        // For example, a fish 100 px right and 100 px up gives 45°, and one level with the pivot
        // on its left gives -90°.
        val dy = cannonY - fishY

        val angle = Math.toDegrees(atan2(dx.toDouble(), dy.toDouble())).toFloat()

        cannonView.aimAt(
            angle
        )
    }

    // ===== FISH SPAWN =====

    private fun createFishLoop() {
        // The Runnable reposts itself every 1200 ms and stops on its first run after gameRunning
        // turns false; the first spawn comes after 500 ms.
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    if (!gameRunning) return
                    createFish()
                    handler.postDelayed(
                        this,
                        1200
                    )
                }
            },
            500
        )
    }

    /**
     * Builds one fish view with a multiplier label and an HP label, and registers all three in the
     * per-fish maps. It then places them at the left edge and starts a left-to-right animator
     * whose end removes them through removeFish.
     */
    private fun createFish() {
        val screenWidth =
            resources.displayMetrics.widthPixels.toFloat()
        val screenHeight =
            resources.displayMetrics.heightPixels.toFloat()

        // ====== اختيار نوع السمكة عشوائياً ======
        val fishModel = FishingEngine.getRandomFish()
        // The turtle, matched by model id, is the only special case: it gets a larger size, HP
        // drawn at random, a slower path and different label offsets.
        val isTurtle = fishModel.id == "turtle"
        // ====== حسابات الأحجام والمقاسات الأساسية (قابلة للتعديل السهل) ======
        // ضبط الأحجام: السلحفاة بحجم كبير "وحش" بالنسبة للسمك، وغيرها تقريبي
        val baseSize = if (isTurtle) {
            (screenWidth * 1.05f).toInt().coerceAtLeast(600) // ~105% من عرض الشاشة، 600 على الأقل
        } else {
            // 28-42% من عرض الشاشة
            val randomScale = 0.28f + Random.nextFloat() * 0.14f
            (screenWidth * randomScale).toInt().coerceIn(220, 520)
        }

        // On a 1080 px wide screen, a turtle gets 1134 px (105% of the width, at least 600). Other
        // fish get 302 to 453 px from the 0.28 to 0.42 scale, clamped to 220..520.
        val fishView = FishView(
            this
        )

        fishView.layoutParams =
            FrameLayout.LayoutParams(
                baseSize,
                baseSize
            )

        // The model is kept both in tag, which fire reads to get the multiplier, and in
        // FishView.fish.
        fishView.tag = fishModel

        fishView.fish = fishModel

        // ====== HP موحّد + ديناميكي ======
        val hp = if (isTurtle) listOf(20, 30, 40, 100).random() else fishModel.hp

        // HP counts the losing shots a fish can take: a turtle draws 20, 30, 40 or 100 at random,
        // and other fish use fishModel.hp. A winning round resolves a fish at any HP.
        val multiplierText = TextView(
            this
        )

        multiplierText.text =
            "x${fishModel.multiplier}"

        multiplierText.textSize =
            if (isTurtle) 26f else 18f

        multiplierText.setTextColor(
            Color.WHITE
        )

        multiplierText.setShadowLayer(
            4f,
            2f,
            2f,
            Color.BLACK
        )

        val hpText = TextView(
            this
        )

        // fire reuses the same format key when HP drops, so the label text stays consistent.
        hpText.text =
            L10n.t("HP: %s", hp)

        hpText.textSize =
            if (isTurtle) 20f else 13f

        hpText.setTextColor(
            Color.parseColor(
                "#CFE8FF"
            )
        )

        hpText.setShadowLayer(
            3f,
            1f,
            1f,
            Color.BLACK
        )

        // The fish is added before its labels so the labels draw on top of it, and all three sit
        // above the scene at index 0.
        gameArea.addView(
            fishView
        )

        gameArea.addView(
            multiplierText
        )

        gameArea.addView(
            hpText
        )

        // ====== ربط الحالة بالعنصر ======
        resolvedFish.remove(
            fishView
        )

        // Storing the HP entry is what lets fire accept this fish; removeFish deletes all three
        // entries together.
        fishTextMap[fishView] =
            multiplierText

        fishHpTextMap[fishView] =
            hpText

        fishHpMap[fishView] =
            hp

        // ====== مكان ظهور وسرعة متحركة ======
        var startX: Float
        // Turtles start fully off-screen left at -baseSize and stop at screenWidth. Other fish go
        // from -200 to screenWidth + 300, so a fish wider than 200 px starts partly visible.
        val startY: Float
        var endX: Float
        var animDur: Long

        if (isTurtle) {
            // Spawn من أقصى اليسار، تعبر باستمرار بطيئة عبر الشاشة
            startX = -baseSize.toFloat()
            endX =
                screenWidth // تخرج من أقصى اليمين خارج الشاشة
            // Random.nextInt's upper bound is exclusive, and raising it to at least 300 keeps it
            // above the lower bound. On a 2400 px tall screen, turtles get y in 140..383 (16% is
            // 384) and other fish 120..1007 (42% is 1008).
            startY =
                Random.nextInt(
                    140,
                    (screenHeight * 0.16f)
                        .toInt()
                        .coerceAtLeast(
                            300
                        )
                ).toFloat()
            // Turtles take 30 to 45 s and other fish 5 to 9 s to cross; nextLong's upper bound is
            // exclusive.
            animDur =
                Random.nextLong(
                    30_000,
                    45_000
                ) // بطيء جداً
        } else {
            // أسماك تظهر من اليسار وتمر عبر الشاشة
            startX = -200f
            endX = screenWidth + 300f
            startY =
                Random.nextInt(
                    120,
                    (screenHeight * 0.42f)
                        .toInt()
                        .coerceAtLeast(
                            300
                        )
                ).toFloat()
            animDur =
                Random.nextLong(
                    5_000,
                    9_000
                )
        }
        fishView.x =
            startX
        fishView.y =
            startY

        // Label x is the fish's horizontal centre minus a fixed shift (20 and 25 px, or 40 and 55
        // px for the turtle); label y is a fraction of the fish size below its top. For example, a
        // 400 px fish at y = 500 puts the multiplier at y 524 and the HP label at 820.
        val fishSizeForText = baseSize

        // ارتفاع ثابت للنصوص فوق السمكة وتحتها
        val multiplierY =
            fishView.y +
                    fishSizeForText *
                    0.06f
        // These y values are captured once. The animator changes only x, so the labels follow the
        // fish horizontally at a fixed height.
        val hpY =
            fishView.y +
                    fishSizeForText *
                    (if (isTurtle) 0.30f else 0.80f)

        multiplierText.x =
            fishView.x +
                    fishSizeForText /
                    2f -
                    20f

        multiplierText.y =
            fishView.y +
                    fishSizeForText *
                    0.06f

        hpText.x =
            fishView.x +
                    fishSizeForText /
                    2f -
                    25f

        hpText.y =
            fishView.y +
                    fishSizeForText *
                    0.80f

        // Turtle labels are re-set with wider shifts, and the HP label goes at 30% of the height
        // instead of 80%, matching hpY above.
        if (isTurtle) {
            multiplierText.x =
                fishView.x +
                        fishSizeForText /
                        2f -
                        40f

            multiplierText.y =
                fishView.y +
                        fishSizeForText *
                        0.06f

            hpText.x =
                fishView.x +
                        fishSizeForText /
                        2f -
                        55f

            hpText.y =
                fishView.y +
                        fishSizeForText *
                        0.30f
        }

        // click select
        fishView.setOnClickListener {
            // Tapping selects and aims even while a round is pending, but the shot is skipped
            // until btnFire is enabled again, so a tap never starts a second round.
            selectedFish =
                fishView

            aimAtFish(
                fishView
            )

            if (!btnFire.isEnabled) return@setOnClickListener

            fire()
        }

        // ====== انيميشن مستمر حتى يخرج من الشاشة ======
        val animator =
            ValueAnimator.ofFloat(
                startX,
                endX
            )

        animator.duration =
            animDur

        // Runs each frame: moves the fish to the animated x and re-places both labels from the
        // same x, so all three stay aligned without separate animators.
        animator.addUpdateListener { anim ->
            val nx =
                anim.animatedValue as Float
            fishView.x =
                nx
            val fishSizeForText = baseSize.toFloat()
            multiplierText.x =
                nx +
                        fishSizeForText /
                        2f -
                        (if (isTurtle) 40f else 20f)
            multiplierText.y =
                multiplierY
            hpText.x =
                nx +
                        fishSizeForText /
                        2f -
                        (if (isTurtle) 55f else 25f)
            hpText.y =
                hpY
        }

        animator.start()
        // Stored so removeFish and onDestroy can cancel it.
        fishAnimators[fishView] =
            animator

        animator.addListener(
            object :
                AnimatorListenerAdapter() {
                // Runs both at the right edge and when the animator is cancelled. A repeat
                // removeFish for an already removed fish does no harm, because map removals ignore
                // missing keys and views are removed only while they have a parent.
                override fun onAnimationEnd(
                    animation: Animator
                ) {
                    if (gameRunning) {
                        removeFish(
                            fishView,
                            multiplierText,
                            hpText
                        )
                    }
                }
            }
        )
    }

    /**
     * The guards run in this order: a fish is selected, it is still registered and not resolved,
     * it has a model, and the balance is enough. Only after all of them pass does fire animate,
     * lock the button and request one round; the reply is applied on the main thread.
     */
    private fun fire() {
        val fish = selectedFish ?: run {
            showEffect(L10n.t("🐟 اضغط على سمكة أولاً!"))
            return
        }

        // السمكة أُزيلت أو حُسمت: لا عملية ولا صوت ولا رصيد
        if (!fishHpMap.containsKey(fish) || resolvedFish.contains(fish)) {
            showEffect(L10n.t("هربت!"))
            return
        }

        // A view without a FishModel tag is removed with its labels and deselected, without any
        // round.
        val fishModel = fish.tag as? FishModel
            ?: run {
                // سمكة بلا موديل — تُزال بصمت
                removeFish(fish, fishTextMap[fish], fishHpTextMap[fish])
                selectedFish = null
                return
            }

        // ⛔ منع شراء طلقة بدون رصيد
        if (!FishingEngine.canShoot(userCoins, gunPower)) {
            showEffect(L10n.t("❌ كوينز غير كافية!"))
            return
        }

        // التصويب (حركة بصرية — لا مكافأة عليها بدون نتيجة صادقة)
        aimAtFish(fish)
        playShootAnimation()

        // The disabled button and the tap guard in the fish listener keep a single round in
        // flight. The button is re-enabled first thing in the reply, whatever the result.
        btnFire.isEnabled = false
        // زر الإطلاق معطّل حتى رد السيرفر

        // نسبة السحب = مضاعف السمكة
        val drawPct = fishModel.multiplier

        GameEconomyApi.round(
            uid = userId.ifEmpty { null },
            displayId = if (userId.isEmpty()) displayId else null,
            game = "fishing",
            bet = gunPower.toLong(),
            multiplier = drawPct.toDouble()
        ) { r ->
            runOnUiThread {
                btnFire.isEnabled = true
                // An uncommitted round changes nothing locally; the balance is re-read from
                // storage instead.
                if (!r.committed) {
                    showEffect(L10n.t("لا توجد كوينز!"))
                    refreshCoins()
                    return@runOnUiThread
                }
                // coinsAfter is preferred, and without it the balance is derived locally. With
                // 5000 coins and a 500 bet, a payout of 0 gives 4500 and a payout of 1500 gives
                // 6000.
                userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)
                updateCoinDisplay()
                GameSoundManager.bet()
                // The labels are fetched now because removeFish needs them passed in, and the maps
                // may change during the 600 ms delay.
                val textView = fishTextMap[fish]
                val hpView = fishHpTextMap[fish]

                // Only a win with a positive payout explodes the fish; a win paying 0 takes the
                // loss path and costs HP. resolvedFish.add returns false for a fish already
                // resolved, so a second reply plays no second explosion, and the lock holds until
                // removeFish runs 600 ms later.
                if (r.won && r.payout > 0) {
                    if (resolvedFish.add(fish)) {
                        selectedFish = null
                        logCoin("ROUND-WIN bet=${r.bet} payout=${r.payout} new=$userCoins")
                        GameSoundManager.win()
                        playExplosion(fish, r.payout)
                        handler.postDelayed({
                            if (gameRunning) removeFish(fish, textView, hpView)
                        }, 600)
                    }
                } else {
                    showFloatingText("-${formatNumber(r.bet)}", Color.parseColor("#FF5252"))

                    // Each losing round takes one HP, and a fish already dropped from fishHpMap
                    // reads as 0, so it goes down the escape path. For example, HP 3 becomes 2 and
                    // the fish shrinks and bounces back, while HP 1 becomes 0 and the fish
                    // escapes.
                    val hp = (fishHpMap[fish] ?: 0) - 1

                    if (hp <= 0) {
                        if (resolvedFish.add(fish)) {
                            selectedFish = null
                            GameSoundManager.lose()
                            showEffect(L10n.t("💨 هربت السمكة!"))
                            showFloatingText(L10n.t("هربت!"), Color.parseColor("#9E9E9E"))
                            handler.postDelayed({
                                if (gameRunning) removeFish(fish, textView, hpView)
                            }, 600)
                        }
                    } else {
                        fishHpMap[fish] = hp
                        hpView?.text = L10n.t("HP: %s", hp)
                        showEffect(L10n.t("HP: %s", hp))
                        // A 100 ms shrink to 80% followed by 100 ms back to full size marks the
                        // hit.
                        fish.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100)
                            .withEndAction {
                                fish.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                            }.start()
                    }
                }
            }
        }
    }

    /**
     * نص ظاهر فوق فوهة المدفع (مكسب/خسارة/رد-فعل) — طفو + خفوت — ثم يُزال.
     */
    private fun showFloatingText(text: String, color: Int) {
        // Each call creates its own TextView, so overlapping messages don't replace each other as
        // they do in showEffect.
        val tv = TextView(this)
        tv.text = text
        tv.textSize = 24f
        tv.setTextColor(color)
        tv.setShadowLayer(4f, 2f, 2f, Color.BLACK)

        val cannonPos = IntArray(2)
        val areaPos = IntArray(2)
        cannonView.getLocationOnScreen(cannonPos)
        gameArea.getLocationOnScreen(areaPos)

        // Subtracting gameArea's screen origin turns screen positions into gameArea-local ones,
        // which is what the label's x and y use. The label starts 40 px above the cannon and 30 px
        // left of its centre, then rises 150 px while fading over 1.2 s.
        val startX = cannonPos[0] + cannonView.width / 2f - areaPos[0] - 30f
        val startY = cannonPos[1] - areaPos[1] - 40f

        tv.x = startX
        tv.y = startY
        gameArea.addView(tv)

        tv.animate()
            .y(startY - 150f)
            .alpha(0f)
            .setDuration(1200)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // The parent check skips a view that is already detached, and any exception is
                // swallowed.
                try {
                    if (tv.parent != null) gameArea.removeView(tv)
                } catch (e: Exception) {}
            }.start()
    }

    /**
     * حركة إطلاق رصاصة من المدفع نحو السمكة المحددة
     */
    private fun playShootAnimation() {
        // وميض الفوهة + ارتداد مرتد للـ CannonView
        cannonView.fireFlash()
        // The cannon kicks 8 px down over 60 ms, then returns to 0 over 100 ms.
        cannonView.animate()
            .translationY(8f)
            .setDuration(60)
            .withEndAction {
                cannonView.animate()
                    .translationY(0f)
                    .setDuration(100)
                    .start()
            }.start()

        // رصاصة صغيرة تطير من أعلى برميل المدفع
        val bullet = View(this)
        val bulletSize = 20
        bullet.layoutParams = FrameLayout.LayoutParams(bulletSize, bulletSize)
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.OVAL
        bg.setColor(Color.parseColor("#FFE066"))
        bg.setStroke(3, Color.parseColor("#FFFFFF"))
        bullet.background = bg
        bullet.elevation = 10f

        val cannonPos = IntArray(2)
        val areaPos = IntArray(2)
        cannonView.getLocationOnScreen(cannonPos)
        gameArea.getLocationOnScreen(areaPos)

        val muzzleX = cannonPos[0] + cannonView.width / 2f - areaPos[0]
        // The muzzle point is taken at 30% of the cannon height, in gameArea coordinates.
        val muzzleY = cannonPos[1] + cannonView.height * 0.30f - areaPos[1]

        // موضع الرصاصة محسوب لركنها العلوي الأيسر بحيث يكون مركزها عند الفوهة
        bullet.x = muzzleX - bulletSize / 2f
        bullet.y = muzzleY - bulletSize / 2f
        gameArea.addView(bullet)

        // The fish's x and y are used directly because fish are children of gameArea and already
        // local to it. With no selection, the bullet flies straight up to y -50, and the trip
        // takes 180 ms whatever the distance.
        val targetFish = selectedFish
        val targetX = if (targetFish != null) {
            targetFish.x + targetFish.width / 2f - bulletSize / 2f
        } else muzzleX - bulletSize / 2f
        val targetY = if (targetFish != null) {
            targetFish.y + targetFish.height / 2f - bulletSize / 2f
        } else -50f

        bullet.animate()
            .x(targetX)
            .y(targetY)
            .setDuration(180)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                try {
                    if (bullet.parent != null) gameArea.removeView(bullet)
                } catch (e: Exception) {}
            }.start()
    }

    /**
     * 💥 انفجار سمكة — اهتزاز + كرة نار + موجة صدمة + شظايا + عملات
     * + عرض مبلغ الربح.
     */
    private fun playExplosion(fishView: View, winAmount: Long) {
        // The centre comes from x and y plus half the size, all local to gameArea, so every effect
        // view added to gameArea lines up with the fish.
        val cx = fishView.x + fishView.width / 2f
        val cy = fishView.y + fishView.height / 2f

        val colors = intArrayOf(
            Color.parseColor("#FF2200"), Color.parseColor("#FF6600"),
            Color.parseColor("#FFAA00"), Color.parseColor("#FFDD00"),
            Color.WHITE, Color.parseColor("#FF4444"), Color.parseColor("#FF8800")
        )

        // ── اهتزاز شاشة ──
        gameArea.animate().x(gameArea.x + 6).setDuration(30).withEndAction {
            // Each step reads gameArea.x when it starts, so the offsets chain to +6, -6, +2 and
            // -2, and the last step sets x to 0 rather than back to its value before the shake.
            gameArea.animate().x(gameArea.x - 12).setDuration(30).withEndAction {
                gameArea.animate().x(gameArea.x + 8).setDuration(30).withEndAction {
                    gameArea.animate().x(gameArea.x - 4).setDuration(30).withEndAction {
                        gameArea.animate().x(0f).setDuration(30).start()
                    }.start()
                }.start()
            }.start()
        }.start()

        // ── كرة النار المركزية ──
        val flash = View(this)
        // A 250 px white disc, centred on the fish by the 125 px offset, grows to 2.5x while
        // fading over 250 ms.
        flash.layoutParams = FrameLayout.LayoutParams(250, 250)
        flash.x = cx - 125f; flash.y = cy - 125f
        val glow = GradientDrawable(); glow.shape = GradientDrawable.OVAL; glow.setColor(Color.WHITE); glow.alpha = 200
        flash.background = glow
        gameArea.addView(flash)
        flash.animate().alpha(0f).scaleX(2.5f).scaleY(2.5f).setDuration(250).withEndAction {
            try { if (flash.parent != null) gameArea.removeView(flash) } catch (e: Exception) {}
        }.start()

        // ── حلقة صدمة (موجة تتمدد) ──
        val ring = View(this)
        // An 80 px ring, offset by its 40 px half size, expands to 4.5x over 450 ms.
        ring.layoutParams = FrameLayout.LayoutParams(80, 80)
        val ringBg = GradientDrawable(); ringBg.shape = GradientDrawable.OVAL
        ringBg.setColor(Color.TRANSPARENT); ringBg.setStroke(6, Color.parseColor("#9BE7FF"))
        ring.background = ringBg
        ring.x = cx - 40f; ring.y = cy - 40f
        gameArea.addView(ring)
        ring.animate().scaleX(4.5f).scaleY(4.5f).alpha(0f).setDuration(450).withEndAction {
            try { if (ring.parent != null) gameArea.removeView(ring) } catch (e: Exception) {}
        }.start()

        // ── إخفاء السمكة فوراً ──
        fishView.animate().scaleX(1.6f).scaleY(1.6f).alpha(0f).setDuration(250).withEndAction {
            // The fish view leaves gameArea here, but its labels and map entries stay until the
            // delayed removeFish in fire; that call then finds no parent for the fish and skips
            // it.
            try { if (fishView.parent != null) gameArea.removeView(fishView) } catch (e: Exception) {}
        }.start()

        // ── انبثاق شظايا كثيفة ──
        for (i in 0 until 20) {
            // Twenty particles, one per 18° step plus up to 20° of jitter, cover the full circle.
            // Each flies 80 to 280 px and drifts 40 px down while shrinking and fading. For
            // example, i = 5 aims near 90°, which points down on screen because y grows downward.
            val p = View(this)
            val size = Random.nextInt(8, 30)
            p.layoutParams = FrameLayout.LayoutParams(size, size)
            val bg2 = GradientDrawable(); bg2.shape = GradientDrawable.OVAL
            bg2.setColor(colors[Random.nextInt(colors.size)])
            p.background = bg2
            p.x = cx - size / 2f; p.y = cy - size / 2f
            gameArea.addView(p)
            val angle = Math.toRadians(i * 18.0 + Random.nextDouble(-20.0, 20.0))
            val dist = 80f + Random.nextFloat() * 200f
            val dx = (cos(angle) * dist).toFloat()
            val dy = (sin(angle) * dist).toFloat()
            p.animate().x(cx + dx - size / 2f).y(cy + dy - size / 2f + 40f)
                .scaleX(0.05f).scaleY(0.05f).alpha(0f)
                .setDuration(Random.nextLong(350, 650)).setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction { try { if (p.parent != null) gameArea.removeView(p) } catch (e: Exception) {} }.start()
        }

        // ── مقذوفات عملات 🪙 ──
        for (i in 0 until 6) {
            // Six coin labels are thrown at random angles in 0..2π, landing 90 to 270 px out plus
            // 120 px lower, and spin up to 360° either way.
            val coin = TextView(this)
            coin.text = "🪙"; coin.textSize = Random.nextInt(16, 26).toFloat()
            coin.x = cx - 12f; coin.y = cy - 12f
            gameArea.addView(coin)
            val ang2 = Random.nextDouble(0.0, 6.2832)
            val d2 = 90f + Random.nextFloat() * 180f
            val cdx = (cos(ang2) * d2).toFloat()
            val cdy = (sin(ang2) * d2).toFloat()
            coin.animate().x(cx + cdx - 12f).y(cy + cdy - 12f + 120f)
                .rotation(Random.nextFloat() * 720f - 360f).alpha(0f)
                .setDuration(Random.nextLong(600, 900)).setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction { try { if (coin.parent != null) gameArea.removeView(coin) } catch (e: Exception) {} }.start()
        }

        // ── تتابع الربح ──
        handler.postDelayed({
            // الرصيد محدّث مسبقاً — عرض مبلغ الربح فقط
            if (gameRunning) showWinAmount(winAmount)
        }, 250)
    }

    /**
     * The label pops in over 320 ms with overshoot and holds for 2.2 s. It then floats up 120 px
     * and fades over 600 ms before removing itself. The hold is posted on the shared handler, so
     * onDestroy cancels it.
     */
    private fun showWinAmount(winAmount: Long) {
        val label = TextView(this)
        label.text = "🎉 +${formatNumber(winAmount)}"
        label.textSize = 46f
        label.setTextColor(Color.parseColor("#FFD700"))
        label.setShadowLayer(8f, 3f, 3f, Color.BLACK)
        label.setPadding(36, 14, 36, 14)

        val bg = GradientDrawable(); bg.shape = GradientDrawable.RECTANGLE
        bg.cornerRadius = 26f; bg.setColor(Color.parseColor("#D9000A12"))
        bg.setStroke(3, Color.parseColor("#FFD700"))
        label.background = bg

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        gameArea.addView(label, params)
        // The start state is set right after addView, so the label first appears small, faded and
        // 40 px low.
        label.alpha = 0f; label.scaleX = 0.3f; label.scaleY = 0.3f; label.translationY = 40f
        label.animate()
            .alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
            .setDuration(320).setInterpolator(OvershootInterpolator())
            .withEndAction {
                handler.postDelayed({
                    label.animate().translationY(-120f).alpha(0f).setDuration(600)
                        .withEndAction { try { if (label.parent != null) gameArea.removeView(label) } catch (e: Exception) {} }.start()
                }, 2200)
            }.start()
    }

    /**
     * Can be called more than once for the same fish, because map removals ignore missing keys and
     * each view is removed only while it still has a parent. Dropping the fish from resolvedFish
     * ends its lock once it is gone, and any exception is swallowed.
     */
    fun removeFish(fish: View, text: TextView?, hpText: TextView?) {
        try {
            fishAnimators[fish]?.cancel()

            fishAnimators.remove(fish)
            fishTextMap.remove(fish)
            fishHpTextMap.remove(fish)
            fishHpMap.remove(fish)
            resolvedFish.remove(fish)

            if (selectedFish == fish) selectedFish = null

            if (fish.parent != null) gameArea.removeView(fish)
            if (text != null && text.parent != null) gameArea.removeView(text)
            if (hpText != null && hpText.parent != null) gameArea.removeView(hpText)
        } catch (e: Exception) {
        }
    }

    // ===== EFFECT =====

    private fun showEffect(text: String) {
        // Reuses the single tvWinEffect view: it pops in over 200 ms, stays 800 ms, fades over 300
        // ms and is then set GONE. A new call restarts the pop-in on the same view.
        tvWinEffect.text = text
        tvWinEffect.visibility = View.VISIBLE
        tvWinEffect.alpha =
            0f
        tvWinEffect.scaleX =
            0.5f
        tvWinEffect.scaleY =
            0.5f
        tvWinEffect.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(OvershootInterpolator())
            .withEndAction { handler.postDelayed({ tvWinEffect.animate().alpha(0f).setDuration(300).withEndAction { tvWinEffect.visibility = View.GONE }.start() }, 800) }.start()
    }

    /**
     * The init block runs once, when the class is initialised, so these pairs are registered with
     * L10n before any instance of this screen calls L10n.t.
     */
    companion object {
        // ترجمات النصوص
        init {
            L10n.register(
                mapOf(
                    "🐟 اضغط على سمكة أولاً!" to "🐟 Tap a fish first!",
                    "❌ كوينز غير كافية!" to "❌ Not enough coins!",
                    "انتهت مهلة الاتصال!" to "Connection timeout!",
                    "لا توجد كوينز!" to "No Coins!",
                    "❌ ضربة فاصلة!" to "❌ Blocked shot!",
                    "أخطأت!" to "MISS",
                    "💨 هربت السمكة!" to "💨 The fish escaped!",
                    "هربت!" to "ESCAPED",
                    "لكل طلقة" to "per shot",
                    "HP: %s" to "HP: %s"
                )
            )
        }
    }
}
