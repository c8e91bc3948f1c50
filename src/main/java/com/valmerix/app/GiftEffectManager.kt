/*
 * Shows full-screen gift, entry and admin media effects over an Activity, using dialogs or views
 * added to its content frame, chosen from a key table, raw resources, drawables or database
 * records. show is the main router: lucky gifts fly to seats in a mic RecyclerView, ids starting
 * with "-" load their media from the gifts record, a raw resource named by effect plays as video,
 * and otherwise the effects table picks a coded animation run by showProgrammaticEffect. Entry
 * effects follow a similar chain through showEntryEffect and end in an emoji burst.
 * Database-loaded videos start hidden behind an optional poster until prepared, then
 * showPreparedVideo swaps the texture in, and dialogs close on playback end, a tap or a posted
 * timeout, depending on the effect. The only mutable shared state is preparedAudio, which holds a
 * separately prepared audio player until onPreparedEffect starts it.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.Base64
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valmerix.rvdb.RvDatabase

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * مدير تأثيرات الهدايا — يدعم:
 * 1. ملفات فيديو حقيقية من raw/
 * 2. تأثيرات مبرمجة من الكود
 */
object GiftEffectManager {

    // خريطة تأثيرات — إما فيديو raw أو مبرمجة
    data class GiftEffect(
        val emoji: String,
        val label: String,
        val color: Int,
        val animationType: Int   // 0=falling, 1=driving, 2=pulse, 3=bounce, 4=fireworks, 5=rocket, 6=lucky
    )

    /**
     * Keyed by effect or sound name; show strips a "_sound" suffix and giftEmoji a "_effect"
     * suffix before looking up. animationType selects the routine in showProgrammaticEffect and
     * its display time. The lucky entries use 6, which has no animation branch there, so on that
     * path they appear as a still emoji for the default 2500 ms.
     */
    internal val effects = mapOf(
        "rose"      to GiftEffect("🌹", "Rose",       android.graphics.Color.parseColor("#E8446D"), 0),
        "car"       to GiftEffect("🚗", "Car",        android.graphics.Color.parseColor("#3B82F6"), 1),
        "crown"     to GiftEffect("👑", "Crown",      android.graphics.Color.parseColor("#FFD700"), 2),
        "teddybear" to GiftEffect("🧸", "Teddy Bear", android.graphics.Color.parseColor("#D4A028"), 3),
        "cake"      to GiftEffect("🎂", "Cake",       android.graphics.Color.parseColor("#F472B6"), 0),
        "heart"     to GiftEffect("❤️", "Heart",      android.graphics.Color.parseColor("#EF4444"), 2),
        "diamond"   to GiftEffect("💎", "Diamond",    android.graphics.Color.parseColor("#60A5FA"), 2),
        "ring"      to GiftEffect("💍", "Ring",       android.graphics.Color.parseColor("#C084FC"), 2),
        "star"      to GiftEffect("⭐", "Star",       android.graphics.Color.parseColor("#FBBF24"), 2),
        "moon"      to GiftEffect("🌙", "Moon",       android.graphics.Color.parseColor("#A78BFA"), 2),
        "microphone" to GiftEffect("🎤", "Microphone", android.graphics.Color.parseColor("#6B7280"), 1),
        "music"      to GiftEffect("🎵", "Music",      android.graphics.Color.parseColor("#8B5CF6"), 0),
        "horse"      to GiftEffect("🐴", "Horse",      android.graphics.Color.parseColor("#D97706"), 1),
        "dolphin"    to GiftEffect("🐬", "Dolphin",    android.graphics.Color.parseColor("#06B6D4"), 1),
        "castle"    to GiftEffect("🏰", "Castle",     android.graphics.Color.parseColor("#A78BFA"), 2),
        "phoenix"   to GiftEffect("🔥", "Phoenix",    android.graphics.Color.parseColor("#F59E0B"), 4),
        "king"      to GiftEffect("🤴", "King",       android.graphics.Color.parseColor("#FFD700"), 2),
        "galaxy"    to GiftEffect("🌌", "Galaxy",     android.graphics.Color.parseColor("#7C3AED"), 4),
        "rocket"    to GiftEffect("🚀", "Rocket",     android.graphics.Color.parseColor("#EF4444"), 5),
        "sportscar"  to GiftEffect("🏎️", "Sports Car",  android.graphics.Color.parseColor("#DC2626"), 1),
        "motorbike"  to GiftEffect("🏍️", "Motorbike",   android.graphics.Color.parseColor("#059669"), 1),
        "yacht"      to GiftEffect("🛥️", "Yacht",       android.graphics.Color.parseColor("#0284C7"), 1),
        "airplane"   to GiftEffect("✈️", "Airplane",    android.graphics.Color.parseColor("#7C3AED"), 5),
        "lucky_x2"    to GiftEffect("🍀", "Lucky x2",    android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x4"    to GiftEffect("🍀", "Lucky x4",    android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x6"    to GiftEffect("🍀", "Lucky x6",    android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x8"    to GiftEffect("🍀", "Lucky x8",    android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x10"   to GiftEffect("🍀", "Lucky x10",   android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x50"   to GiftEffect("🍀", "Lucky x50",   android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x100"  to GiftEffect("🍀", "Lucky x100",  android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x500"  to GiftEffect("🍀", "Lucky x500",  android.graphics.Color.parseColor("#FFD700"), 6),
        "lucky_x1000" to GiftEffect("🍀", "Lucky x1000", android.graphics.Color.parseColor("#FFD700"), 6)
    )

    // أسماء بديلة لموارد drawable التي يختلف اسم ملفها عن اسم الهدية
    private val GIFT_RES_ALIAS = mapOf(
        "gift_diamond" to "gift_daimond"
    )

    // Audio players of showVideoWithAudio whose preparation finished before the video's.
    private val preparedAudio: MutableSet<MediaPlayer> =
        java.util.Collections.newSetFromMap(java.util.WeakHashMap<MediaPlayer, Boolean>())

    /**
     * Routes one gift to a single effect and returns after the first branch that applies: lucky
     * flight, then admin media, then raw video, then coded animation. The isLucky default is
     * computed from giftId, and the check below calls isLuckyGiftStatic again, so passing isLucky
     * = false does not turn off the lucky path for a lucky id. Without a mic RecyclerView or
     * targets, a lucky gift falls through to the later branches.
     */
    fun show(
        activity: Activity,
        sound: String,
        effect: String,
        senderName: String = "",
        giftId: String = "",
        giftName: String = "",
        image: String = "",
        micRecycler: RecyclerView? = null,
        targetMics: List<Int> = emptyList(),
        isLucky: Boolean = GiftComboButton.isLuckyGiftStatic(giftId)
    ) {
        // Nothing is built or played for an activity that is finishing or destroyed; every public
        // entry point starts with this same guard.
        if (activity.isFinishing || activity.isDestroyed) return

        // هدايا الحظ: تطير الهدية إلى المايكات المستهدفة + صوت
        if ((isLucky || GiftComboButton.isLuckyGiftStatic(giftId)) && micRecycler != null && targetMics.isNotEmpty()) {
            // A non-empty image is passed on as given (URL, data URI, emoji or drawable name);
            // otherwise a drawable name is derived from the id, e.g. giftId "rose" gives
            // "gift_rose".
            val gi = if (image.isNotEmpty()) image else "gift_$giftId"
            showGiftFlyingToMics(activity, micRecycler, gi, effect, senderName, giftId, giftName, targetMics)
            // The sound starts right after the flights begin; playRawSound does nothing for an
            // empty name or one with no raw resource.
            playRawSound(activity, sound)
            return
        }

        // ── هدية الأدمن (giftId يبدأ بـ "-") → ابحث عن ملف صوت/مقطع مخصص ──
        if (giftId.startsWith("-")) {
            // Admin gifts skip the raw-video and table lookups entirely; effect reaches the admin
            // path only as its preset for the overlay and fallback.
            showAdminCustomEffect(activity, giftId, giftName, senderName, effect)
            return
        }

        // ── محاولة تشغيل ملف فيديو من raw/ ───────────────────────────────────
        val rawId = activity.resources.getIdentifier(effect, "raw", activity.packageName)
        // getIdentifier returns 0 when no raw resource has that name, so a non-zero id means a
        // bundled video named after effect; it plays full screen while the sound plays alongside.
        if (rawId != 0) {
            showVideoEffect(activity, rawId)
            playRawSound(activity, sound)
            return
        }

        // ── تأثير مبرمج (TextView) ────────────────────────────────────────────
        val soundKey = sound.removeSuffix("_sound")
        // The sound name wins over the effect name: sound "car_sound" with effect "rose" picks
        // "car". If neither names a table entry, effectKey is empty, the lookup below yields null
        // and the method returns without showing anything.
        val effectKey = when {
            effects.containsKey(soundKey) -> soundKey
            effects.containsKey(effect) -> effect
            else -> ""
        }
        val ge = effects[effectKey] ?: return
        // giftName replaces the repository name in the sender line, and that line only appears
        // when senderName is non-empty.
        showProgrammaticEffect(activity, ge, effectKey, senderName, customName = giftName)
    }

    /** إيموجي الهدية يتوزع على دائرة حول أسفل الشاشة مع عنوان المرسل. */
    fun showOnMics(
        activity: Activity,
        sound: String,
        effect: String,
        senderName: String,
        giftId: String,
        giftName: String,
        targetMics: List<Int>
    ) {
        // Same lifecycle guard as show; the dialog below needs a live activity window.
        if (activity.isFinishing || activity.isDestroyed) return

        // giftEmoji returns the table emoji for the key, or for the key minus "_effect", and
        // otherwise its own gift emoji.
        val emoji = giftEmoji(effect) ?: "🎁"
        // Without a sender the title is only the gift emoji followed by the gift name.
        val title = if (senderName.isNotBlank()) "🎁 $senderName أرسل $giftName" else "🎁 $giftName"

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.parseColor("#B3000000"))

        // One emoji view per target seat, all starting invisible at bottom centre; nothing removes
        // them individually, they go away with the dialog.
        for (pos in targetMics) {
            val tv = TextView(activity).apply {
                text = emoji
                textSize = 40f
                alpha = 0f
                gravity = Gravity.CENTER
            }
            root.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ))
            // The angle comes from the seat position itself, divided over the number of targets,
            // not from the index in the list. Example: targets [0, 1, 2, 3] give 0°, 90°, 180°,
            // 270°; seat 1 moves 200 px straight down because positive translationY points down.
            // With one target the divisor is 1, so seat 2 lands at 720°, the same direction as 0°.
            val angle = pos * 360f / (if (targetMics.size > 1) targetMics.size else 1) * Math.PI / 180
            // The radius is 200 raw pixels on every screen, unlike the title margin below, which
            // is scaled by density.
            val radius = 200.0
            val tx = (Math.cos(angle) * radius).toFloat()
            val ty = (Math.sin(angle) * radius).toFloat()
            val animX = ObjectAnimator.ofFloat(tv, "translationX", 0f, tx)
            animX.duration = 1500L
            animX.interpolator = DecelerateInterpolator()
            val animY = ObjectAnimator.ofFloat(tv, "translationY", 0f, ty)
            animY.duration = animX.duration
            animY.interpolator = DecelerateInterpolator()
            val fade = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f)
            fade.duration = animX.duration
            // The fade starts at 750 ms and lasts 1500 ms, so each emoji reaches full opacity at
            // 2250 ms, shortly before the 2500 ms dismissal.
            fade.startDelay = animX.duration / 2
            val set = AnimatorSet()
            set.playTogether(animX, animY, fade)
            set.start()
        }

        val titleView = TextView(activity).apply {
            text = title
            setTextColor(Color.parseColor("#FFD700"))
            textSize = 26f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setShadowLayer(8f, 0f, 0f, Color.BLACK)
            setBackgroundColor(Color.parseColor("#80000000"))
        }
        root.addView(titleView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // 120 dp in pixels, e.g. 360 px at density 3.0.
            bottomMargin = (120 * activity.resources.displayMetrics.density).toInt()
        })

        dialog.setContentView(root)
        // A full-screen window with a transparent background leaves only the root's own tint and
        // children visible.
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()
        // The dialog closes after 2500 ms unless already dismissed; there is no tap handler on
        // this one.
        Handler(activity.mainLooper).postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, 2500L)
    }

    /**
     * هدية طارت من المرسل إلى مايكات الهدف.
     * تُنشأ عناصر View لكل صورة/إيموجي هدية وتطير من أسفل الشاشة إلى مواقع المايكات.
     */
    fun showGiftFlyingToMics(
        activity: Activity,
        micRecycler: RecyclerView,
        imageName: String,
        effect: String,
        senderName: String,
        giftId: String,
        giftName: String,
        targetMics: List<Int>
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (targetMics.isEmpty()) return

        // Views are added straight to the activity's content frame rather than a dialog, so they
        // overlay whatever is on screen and each one is removed when its own flight ends.
        val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        val screenW = activity.resources.displayMetrics.widthPixels.toFloat()
        val screenH = activity.resources.displayMetrics.heightPixels.toFloat()

        // ── تحديد نوع الصورة ────────────────────────────────────────────
        val isUri = imageName.startsWith("http://") || imageName.startsWith("https://") || imageName.startsWith("data:")
        // Any character above the ASCII range marks the name as literal text to draw, such as an
        // emoji; plain ASCII names are tried as drawable names.
        val isEmojiOrAsset = !isUri && imageName.any { it.code > 127 }

        // ── نقطة البداية: أسفل الشاشة في الوسط ──────────────────────────
        val startX = screenW / 2f
        // The start point is the horizontal centre, 85% down; e.g. on a 1080 x 2000 screen it is
        // (540, 1700). The same values become each view's initial top-left margins.
        val startY = screenH * 0.85f

        // ── حساب إحداثيات المايكات الفعلية ─────────────────────────────
        val micPositions = mutableMapOf<Int, Pair<Float, Float>>()
        // Used only to size image views at 80 dp.
        val dp = activity.resources.displayMetrics.density

        val layoutMgr = micRecycler.layoutManager as? GridLayoutManager
        // With a non-grid layout manager the manual estimate below assumes six columns.
        val spanCount = layoutMgr?.spanCount ?: 6

        // أبعاد الـ RecyclerView نفسه قبل أي حساب
        val rvW = micRecycler.width.toFloat()
        val rvH = micRecycler.height.toFloat()

        val rvLoc = IntArray(2)
        micRecycler.getLocationOnScreen(rvLoc)

        // Screen coordinates are turned into coordinates inside the content root by subtracting
        // rootLoc, because the flying views are positioned within that root.
        val rootLoc = IntArray(2)
        root.getLocationOnScreen(rootLoc)

        for (pos in targetMics) {
            // findViewHolderForAdapterPosition returns null for seats that are scrolled off or not
            // laid out yet; those get an estimated position in the next block.
            val vh = micRecycler.findViewHolderForAdapterPosition(pos)
            if (vh != null) {
                // العنصر مرئي — نستخدم مكانه الدقيق
                val v = vh.itemView
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                // Centre of the seat's item view in root coordinates.
                val cx = (loc[0] - rootLoc[0]) + v.width / 2f
                val cy = (loc[1] - rootLoc[1]) + v.height / 2f
                micPositions[pos] = Pair(cx, cy)
            }
        }

        // المايكات التي لا يتوفر لها viewholder: نحسب مكانها في الشبكة يدوياً
        if (micPositions.size < targetMics.size) {
            // Rows are guessed from the RecyclerView height, taking one row as 12% of screen
            // height, or 3 rows if it has no height yet. Example: screen height 2000, RecyclerView
            // 1080 x 480, 6 columns: rows = 480 / 240 = 2, cellW = 180, cellH = 240; seat 7 is
            // column 1, row 1, so its centre sits (270, 360) from the RecyclerView's top-left. A
            // height below one row makes rows 0 and cellH falls back to that 12% height.
            val rows = if (rvH > 0f) (rvH / (screenH * 0.12f)).toInt() else 3
            val cellW = if (rvW > 0f && spanCount > 0) rvW / spanCount else screenW / spanCount
            val cellH = if (rvH > 0f && rows > 0) rvH / rows else screenH * 0.12f

            for (pos in targetMics) {
                if (pos !in micPositions) {
                    val col = pos % spanCount
                    val row = pos / spanCount
                    val cx = (rvLoc[0] - rootLoc[0]) + (col + 0.5f) * cellW
                    val cy = (rvLoc[1] - rootLoc[1]) + (row + 0.5f) * cellH
                    micPositions[pos] = Pair(cx, cy)
                }
            }
        }

        // ── إرسال الهدية إلى كل مايك مستهدف ─────────────────
        for (pos in targetMics) {
            val dest = micPositions[pos] ?: Pair(startX, startY * 0.5f)
            // Destinations are kept within the screen width and vertically between the
            // RecyclerView's top (never above 0) and 80% of screen height, so an estimated seat in
            // a row below the visible list still lands on screen.
            val destX = dest.first.coerceIn(0f, screenW)
            val destY = dest.second.coerceIn((rvLoc[1] - rootLoc[1]).toFloat().coerceAtLeast(0f), screenH * 0.8f)

            // The view type follows the image kind: a URL or data URI becomes an 80 dp ImageView
            // loaded by Glide, non-ASCII text becomes a 48 sp TextView, and anything else is tried
            // as a drawable name before falling back to the gift's emoji.
            val gv: View = when {
                isUri -> {
                    ImageView(activity).apply {
                        val sz = (80 * dp).toInt()
                        layoutParams = ViewGroup.LayoutParams(sz, sz)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        Glide.with(activity)
                            .load(imageName)
                            .override(sz, sz)
                            .into(this)
                    }
                }
                isEmojiOrAsset -> {
                    TextView(activity).apply { text = imageName; textSize = 48f }
                }
                else -> {
                    // استخدم alias إن وُجد (gift_diamond → gift_daimond)، ثم drawable
                    val resName = GIFT_RES_ALIAS[imageName] ?: imageName
                    // An empty name skips the lookup; getIdentifier returns 0 when no drawable
                    // matches, which leads to the emoji branch.
                    val resId = if (resName.isNotEmpty())
                        activity.resources.getIdentifier(resName, "drawable", activity.packageName)
                    else 0
                    if (resId != 0) {
                        ImageView(activity).apply {
                            val sz = (80 * dp).toInt()
                            layoutParams = ViewGroup.LayoutParams(sz, sz)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageResource(resId)
                        }
                    } else {
                        // لا يوجد drawable — استخدم emoji الهدية
                        val emoji = if (effect.any { it.code > 127 }) effect
                                    else (giftEmoji(effect) ?: "🎁")
                        // effect is drawn as is when it already contains non-ASCII text such as an
                        // emoji; otherwise its table emoji is used.
                        TextView(activity).apply { text = emoji; textSize = 48f }
                    }
                }
            }

            // The image variants carry an explicit 80 dp size in their layoutParams, copied here;
            // text views have none and wrap their content. NO_GRAVITY lets the margins alone place
            // the view's top-left at the start point.
            val lp = FrameLayout.LayoutParams(
                gv.layoutParams?.width ?: FrameLayout.LayoutParams.WRAP_CONTENT,
                gv.layoutParams?.height ?: FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.NO_GRAVITY }
            lp.leftMargin = startX.toInt()
            lp.topMargin = startY.toInt()
            root.addView(gv, lp)

            // ── مسار الطيران ─────────────────────────────────
            val dur = 800L
            // x and y are absolute positions (left plus translation), so animating from
            // startX/startY agrees with the margins, and the view's top-left corner ends on the
            // seat centre.
            val animX = ObjectAnimator.ofFloat(gv, "x", startX, destX)
            val animY = ObjectAnimator.ofFloat(gv, "y", startY, destY)
            // The four keyframes split the animation into thirds: alpha rises 0 to 1 in the first
            // third, holds, then falls to 0 on arrival; scale grows from 0.3, swells to 1.2 and
            // settles at 1.
            val scaleX = ObjectAnimator.ofFloat(gv, "scaleX", 0.3f, 1f, 1.2f, 1f)
            val scaleY = ObjectAnimator.ofFloat(gv, "scaleY", 0.3f, 1f, 1.2f, 1f)
            val fade = ObjectAnimator.ofFloat(gv, "alpha", 0f, 1f, 1f, 0f)
            animX.duration = dur
            animY.duration = dur
            scaleX.duration = dur
            scaleY.duration = dur
            fade.duration = dur
            animX.interpolator = AccelerateDecelerateInterpolator()
            animY.interpolator = AccelerateDecelerateInterpolator()
            scaleX.interpolator = OvershootInterpolator()
            scaleY.interpolator = OvershootInterpolator()
            val anim = AnimatorSet()
            anim.playTogether(animX, animY, scaleX, scaleY, fade)
            anim.addListener(object : android.animation.AnimatorListenerAdapter() {
                // Each flown view removes itself from the content root when its set ends, so
                // repeated gifts do not leave views behind.
                override fun onAnimationEnd(a: android.animation.Animator) {
                    root.removeView(gv)
                }
            })
            anim.start()
        }
    }

    /**
     * يُعيد الإيموجي للهدية حسب المعرف — يبحث في effects بالمعرف كما هو ثم بدون اللاحقة _effect
     */
    fun giftEmoji(effect: String): String? {
        // Lookup order: the key as given, then without "_effect", e.g. "car_effect" gives "car"
        // and its car emoji. A key matching neither falls through to the gift emoji, so the result
        // is never null even though the type allows it.
        if (effects.containsKey(effect)) return effects[effect]!!.emoji
        val key = effect.removeSuffix("_effect")
        if (effects.containsKey(key)) return effects[key]!!.emoji
        return "🎁" // fallback
    }

    /** تأثير فيديو حقيقي من raw/ — مع حوار ثابت ملء الشاشة للتأكد من الظهور */
    private fun showVideoEffect(activity: Activity, videoResId: Int, label: String = "") {
        // label is empty for gift videos started by show and carries the arrival text for entry
        // videos.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val root = android.widget.FrameLayout(activity)
        val textureView = TextureView(activity)
        root.addView(textureView,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        if (label.isNotEmpty()) {
            val lbl = TextView(activity).apply {
                text = label; setTextColor(android.graphics.Color.WHITE)
                textSize = 22f; setTypeface(null, android.graphics.Typeface.BOLD)
                gravity = android.view.Gravity.CENTER
                setShadowLayer(6f, 0f, 0f, android.graphics.Color.BLACK)
            }
            root.addView(lbl, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL; topMargin = (60 * activity.resources.displayMetrics.density).toInt() })
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // A black window background fills the letterbox bands around the scaled video.
            setBackgroundDrawableResource(android.R.color.black)
            setGravity(android.view.Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // MediaPlayer.create returns an already prepared player, so videoWidth and videoHeight are
        // known by the time the surface appears and start can be called directly.
        val player = MediaPlayer.create(activity, videoResId)
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // Playback waits for the TextureView's surface; the player renders into a Surface
                // wrapping it, scaled by positionVideo to keep the aspect ratio.
                player.setSurface(Surface(st))
                positionVideo(textureView, player.videoWidth, player.videoHeight, activity)
                player.start()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release its SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // The dialog closes when the video ends, on tap, or when cancelled with back; each path
        // releases the player. This dialog has no timeout.
        player.setOnCompletionListener { dialog.dismiss(); player.release() }
        textureView.setOnClickListener { dialog.dismiss(); player.release() }
        dialog.setOnCancelListener { player.release() }
    }

    // ── تأثير الدخول — فيديو raw باسم {id}_effect أو انفجار بإيموجي عنصر المتجر ──
    fun showEntryEffect(activity: Activity, entryId: String, name: String) {
        // Same lifecycle guard as show.
        if (activity.isFinishing || activity.isDestroyed) return

        // ── إعلانات ديناميكية → ads/{id} ─────────
        if (!entryId.startsWith("entry_")) {
            // Any id without the "entry_" prefix is treated as an ad record id and resolved from
            // the database instead of resources.
            showDynamicEntryEffect(activity, entryId, name)
            return
        }

        // Example: "entry_lion" gives key "lion" and the raw resource "lion_effect"; if it exists
        // the video plays with the arrival label.
        val key = entryId.removePrefix("entry_")
        // 1) ابحث عن فيديو raw مباشرة
        val rawId = activity.resources.getIdentifier("${key}_effect", "raw", activity.packageName)
        if (rawId != 0) {
            showVideoEffect(activity, rawId, "🌟 $name دخل الغرفة")
            return
        }

        // 2) تأثير مبرمج بإيموجي صحيح
        val marketItem = StoreRepository.itemById(entryId)
        // The store lookup uses the full id, prefix included; an unknown item falls back to a
        // party emoji.
        val emoji = marketItem?.emoji ?: "🎉"
        showEntryBurst(activity, emoji, name)
    }

    /**
     * إعلان دخول ديناميكي: يجلب ads/{id} ويعرض الصورة أو المقطع أو الصوت،
     * وعند التعذّر يعرض انفجار الدخول الافتراضي.
     */
    private fun showDynamicEntryEffect(activity: Activity, adId: String, name: String) {
        // The ad record is read once from ads/<adId>; what is shown on success is decided by
        // DynamicEntryEffectHandler, built from the activity, name and id.
        if (activity.isFinishing || activity.isDestroyed) return

        // A fetch failure shows the default burst.
        RvDatabase.getInstance().getReference("ads").child(adId).get()
            .addOnSuccessListener(DynamicEntryEffectHandler(activity, name, adId))
            .addOnFailureListener(DynamicEntryErrorHandler(activity, name))
    }

    // ── هدية أدمن (يبدأ معرفها بـ "-") → تحميل وسائطها من gifts/{giftId} ──
    private fun showAdminCustomEffect(activity: Activity, giftId: String, giftName: String, senderName: String, presetEffect: String) {
        // Loads gifts/{giftId} and shows its media: video, else image, else audio. A missing record,
        // no media, a fetch failure or a later playback failure all end in noMediaFallback, which
        // shows the table effect for presetEffect (or heart), else an entry burst.
        if (activity.isFinishing || activity.isDestroyed) return

        // A blank preset or the "__custom__" marker gives an empty effKey, which makes
        // overlayPreset return at once. The fallback object still receives the raw presetEffect.
        val effKey = if (presetEffect.isNotBlank() && presetEffect != "__custom__") presetEffect else ""
        // طبقة التأثير المختار فوق وسائط الهدية
        val overlay = AdminCustomOverlay(activity, effKey, giftName, senderName)
        // لا وسائط: تأثير مبرمج بإيموجي الهدية
        val noMediaFallback = AdminCustomNoMediaFallback(presetEffect, activity, senderName, giftName, giftId)

        // The record is read once from gifts/<giftId>; the overlay and fallback built above are
        // handed to the success handler, and only the fallback to the failure handler.
        RvDatabase.getInstance().getReference("gifts").child(giftId).get()
            .addOnSuccessListener(AdminCustomSnapshotHandler(noMediaFallback, giftName, senderName, activity, overlay, giftId))
            .addOnFailureListener(AdminCustomErrorHandler(noMediaFallback))
    }

    // تأثير مبرمج بخلفية شفافة فوق وسائط الهدية
    internal fun overlayPreset(activity: Activity, effKey: String, giftName: String, senderName: String) {
        // Blank keys and keys missing from the table show nothing.
        if (effKey.isBlank()) return
        val ge = effects[effKey] ?: return
        // An empty sender hides the sender line, and transparent = true keeps the gift media
        // underneath visible; a blank gift name is replaced by a fixed Arabic word.
        showProgrammaticEffect(activity, ge, effKey, "", customName = giftName.ifBlank { "هدية" }, transparent = true)
    }

    // يُشغّل صوتاً خارجياً (رابط أو مسار ملف) عند توفره.
    internal fun playCustomAudio(activity: Activity, src: String) {
        // A blank source plays nothing.
        if (src.isBlank()) return
        val mp = MediaPlayer()
        try {
            // The "http" prefix also matches "https"; URLs go through the context and Uri
            // overload, anything else is treated as a file path.
            if (src.startsWith("http")) mp.setDataSource(activity, android.net.Uri.parse(src))
            else mp.setDataSource(src)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { it.release() }
            // Returning true marks the error as handled, so the completion listener does not also
            // run and release the player again.
            mp.setOnErrorListener { p, _, _ -> try { p.release() } catch (_: Exception) {}; true }
            // Preparation is asynchronous and start happens in the prepared listener; an exception
            // from setDataSource or prepareAsync releases the player in the catch below.
            mp.prepareAsync()
        } catch (_: Exception) {
            try { mp.release() } catch (_: Exception) {}
        }
    }

    // ── تجميع الملف من أجزاء parts/{adId} المرمّزة بـ Base64 ─────────────────────────────
    internal fun assembleParts(activity: Activity, adId: String, type: String, count: Int, mime: String, done: (File?) -> Unit) {
        // Fetches parts/{adId}, joins the Base64 children "<type>_0".."<type>_<count-1>" and
        // decodes them into a new cache file handed to done, or null on any failure.
        if (count <= 0) { done(null); return }
        // Reached only with a positive count; the failure lambda passes null straight to done, and
        // success is handled by AssemblePartsListener with the count, type, activity and MIME
        // type.
        RvDatabase.getInstance().getReference("parts").child(adId).get()
            .addOnSuccessListener(AssemblePartsListener(count, type, done, activity, mime))
            .addOnFailureListener { done(null) }
    }

    // امتداد الملف حسب نوع MIME، أو fallback إن لم يُعرف
    internal fun extFor(mime: String, fallback: String): String {
        val m = mime.lowercase()
        // Matching is by substring and the first hit wins, so order matters: "audio/mp4" yields
        // "mp4", not "m4a", and "image/jpeg" yields "jpg". A type matching none of them, such as
        // "audio/mpeg", returns fallback.
        return when {
            "webm" in m -> "webm"
            "jpg" in m || "jpeg" in m -> "jpg"
            "png" in m -> "png"
            "gif" in m -> "gif"
            "webp" in m -> "webp"
            "mp4" in m || "m4v" in m || "mov" in m -> "mp4"
            "3gp" in m -> "3gp"
            "mkv" in m -> "mkv"
            "mp3" in m -> "mp3"
            "m4a" in m || "aac" in m -> "m4a"
            "wav" in m -> "wav"
            "ogg" in m -> "ogg"
            else -> fallback
        }
    }

    // يفك data: URI إلى ملف مؤقت في cache، أو null عند الفشل
    internal fun decodeDataToFile(activity: Activity, dataUri: String, fallbackExt: String): File? {
        return try {
            val comma = dataUri.indexOf(",")
            // Example: for "data:image/png;base64,<payload>" the comma is at index 21, the payload
            // after it is decoded, and substring(5, 21) gives "image/png;base64", which extFor
            // maps to "png". A string without a comma is decoded whole with an empty MIME type, so
            // fallbackExt is used.
            val payload = if (comma >= 0) dataUri.substring(comma + 1) else dataUri
            val bytes = Base64.decode(payload, Base64.DEFAULT)
            val mime = if (comma >= 0) dataUri.substring(5, comma) else ""
            // Files go to the cache directory named from the current time plus the derived
            // extension, e.g. entry_<millis>.png; nothing in this object deletes them.
            val file = File(activity.cacheDir, "entry_" + System.currentTimeMillis() + "." + extFor(mime, fallbackExt))
            FileOutputStream(file).use { it.write(bytes) }
            file
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shows one still image full screen with an optional top label and closes on tap or after 5 s.
     * onFail runs only when a data URI cannot be written to a file; URL loads and their errors are
     * left to Glide.
     */
    internal fun showImageEffect(activity: Activity, src: String, label: String, onFail: () -> Unit = {}) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        root.addView(imageView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        if (label.isNotEmpty()) {
            val lbl = TextView(activity).apply {
                text = label; setTextColor(Color.WHITE)
                textSize = 22f; setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setShadowLayer(6f, 0f, 0f, Color.BLACK)
            }
            root.addView(lbl, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (60 * activity.resources.displayMetrics.density).toInt() })
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.black)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // Data URIs are first written to a cache file and Glide loads that file; other sources go
        // to Glide unchanged.
        if (src.startsWith("data:")) {
            val file = decodeDataToFile(activity, src, "jpg")
            // The dialog is already showing at this point, so it is dismissed before failure is
            // reported.
            if (file == null) {
                dialog.dismiss()
                onFail()
                return
            }
            Glide.with(activity).load(file).into(imageView)
        } else {
            Glide.with(activity).load(src).into(imageView)
        }
        root.setOnClickListener { dialog.dismiss() }
        // Closes after 5 s unless it was already tapped away.
        root.postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, 5000L)
    }

    /**
     * Plays one clip full screen with audio on unless mute is true. An optional poster sits under
     * an invisible TextureView until the player is prepared, and showPreparedVideo then removes
     * the poster and shows the video. The dialog ends on completion, error, tap, a 12 s no-start
     * check or a 15 s cap.
     */
    internal fun showVideoMuted(
        activity: Activity,
        src: String,
        label: String,
        poster: String = "",
        mute: Boolean = false,
        onFail: () -> Unit = {}
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        // صورة الغلاف تظهر حتى يجهز المقطع
        if (poster.isNotBlank()) {
            val posterView = ImageView(activity)
            posterView.scaleType = ImageView.ScaleType.FIT_CENTER
            root.addView(posterView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // Poster load errors are ignored; the clip still plays.
            try {
                Glide.with(activity).load(poster).into(posterView)
            } catch (_: Exception) {}
        }
        val textureView = TextureView(activity)
        root.addView(textureView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Hidden until preparation finishes, so the poster or black background shows meanwhile.
        textureView.visibility = View.INVISIBLE
        if (label.isNotEmpty()) {
            val lbl = TextView(activity).apply {
                text = label; setTextColor(Color.WHITE)
                textSize = 22f; setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setShadowLayer(6f, 0f, 0f, Color.BLACK)
            }
            root.addView(lbl, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (60 * activity.resources.displayMetrics.density).toInt() })
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.black)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // Becomes true only after start succeeds inside the surface callback; the 12 s check reads
        // it to detect a clip that never began.
        var started = false
        val mp = MediaPlayer()
        try {
            if (src.startsWith("http")) mp.setDataSource(activity, Uri.parse(src))
            else mp.setDataSource(src)
            if (mute) mp.setVolume(0f, 0f)
        } catch (e: Exception) {
            dialog.dismiss()
            onFail()
            return
        }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // Errors while attaching or starting are swallowed; started then stays false and
                // the 12 s timer reports the failure.
                try {
                    mp.setSurface(Surface(st))
                    positionVideo(textureView, mp.videoWidth, mp.videoHeight, activity)
                    mp.start()
                    started = true
                } catch (_: Exception) {}
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // Preparation only reveals the video; start waits for the surface callback.
        mp.setOnPreparedListener { showPreparedVideo(activity, root, textureView, label) }
        mp.setOnCompletionListener {
            dialog.dismiss()
            try { mp.release() } catch (_: Exception) {}
        }
        // Returning true suppresses the completion callback, so the player is released once here
        // and onFail is called.
        mp.setOnErrorListener { _, _, _ ->
            dialog.dismiss()
            try { mp.release() } catch (_: Exception) {}
            onFail()
            true
        }
        try {
            mp.prepareAsync()
        } catch (e: Exception) {
            dialog.dismiss()
            onFail()
            return
        }
        // A tap stops and releases the player without calling onFail.
        root.setOnClickListener {
            dialog.dismiss()
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
        // Hard cap: even a clip that is still playing is closed at 15 s.
        root.postDelayed({
            if (dialog.isShowing) {
                dialog.dismiss()
                try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
                try { mp.release() } catch (_: Exception) {}
            }
        }, 15000L)
        // لم يبدأ التشغيل خلال المهلة → اعتبره فشلاً
        root.postDelayed({
            // At 12 s a clip that never started counts as a failure; after this dismissal the 15 s
            // timer finds the dialog closed and does nothing.
            if (!started && dialog.isShowing) {
                dialog.dismiss()
                try { mp.release() } catch (_: Exception) {}
                onFail()
            }
        }, 12000L)
    }

    /**
     * Plays a video with its own track silenced while a second player plays the audio source,
     * using the same poster and texture layout as showVideoMuted. Video completion, video error,
     * tap and the 12 s and 15 s timers close the dialog and release both players, and onFail runs
     * on a video error or a clip that never started. Audio errors are ignored, so the video
     * carries on silently.
     */
    internal fun showVideoWithAudio(
        activity: Activity,
        vsrc: String,
        label: String,
        poster: String,
        asrc: String,
        onFail: () -> Unit = {}
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        if (poster.isNotBlank()) {
            val posterView = ImageView(activity)
            posterView.scaleType = ImageView.ScaleType.FIT_CENTER
            root.addView(posterView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            try {
                Glide.with(activity).load(poster).into(posterView)
            } catch (_: Exception) {}
        }
        val textureView = TextureView(activity)
        root.addView(textureView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        textureView.visibility = View.INVISIBLE
        if (label.isNotEmpty()) {
            val lbl = TextView(activity).apply {
                text = label; setTextColor(Color.WHITE)
                textSize = 22f; setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setShadowLayer(6f, 0f, 0f, Color.BLACK)
            }
            root.addView(lbl, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (60 * activity.resources.displayMetrics.density).toInt() })
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.black)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        var started = false
        // مقطع صامت + مشغّل صوت منفصل
        val videoMp = MediaPlayer()
        val audioMp = MediaPlayer()
        try {
            if (vsrc.startsWith("http")) videoMp.setDataSource(activity, Uri.parse(vsrc))
            else videoMp.setDataSource(vsrc)
            // Volume 0 silences the clip's own track so only audioMp is heard.
            videoMp.setVolume(0f, 0f)
            if (asrc.startsWith("http")) audioMp.setDataSource(activity, Uri.parse(asrc))
            else audioMp.setDataSource(asrc)
        } catch (e: Exception) {
            dialog.dismiss()
            onFail()
            return
        }

        // Every exit path below goes through this helper, so both players are released the same
        // way.
        fun releaseAll() = releasePlayers(videoMp, audioMp)

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                try {
                    videoMp.setSurface(Surface(st))
                    positionVideo(textureView, videoMp.videoWidth, videoMp.videoHeight, activity)
                    videoMp.start()
                    started = true
                } catch (_: Exception) {}
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // The video player travels to the prepared listener inside a Ref wrapper, together with
        // the audio player, the views and the dialog.
        val videoRef = Ref.ObjectRef<MediaPlayer>()
        videoRef.element = videoMp
        videoMp.setOnPreparedListener(GiftEffectManagerPreparedListener(activity, audioMp, root, textureView, label, dialog, videoRef))
        videoMp.setOnCompletionListener {
            dialog.dismiss()
            releaseAll()
        }
        videoMp.setOnErrorListener { _, _, _ ->
            dialog.dismiss()
            releaseAll()
            onFail()
            true
        }
        // Returning true swallows audio errors, leaving the effect as video only.
        audioMp.setOnErrorListener { _, _, _ -> true }
        // An audio player that finishes preparing before the video is parked in preparedAudio
        // rather than started; onPreparedEffect picks it up from there.
        audioMp.setOnPreparedListener { preparedAudio.add(it) }
        try {
            // Both players prepare concurrently and the order they finish in is not fixed;
            // preparedAudio together with onPreparedEffect covers both orders.
            videoMp.prepareAsync()
            audioMp.prepareAsync()
        } catch (e: Exception) {
            dialog.dismiss()
            releaseAll()
            onFail()
            return
        }
        root.setOnClickListener {
            dialog.dismiss()
            releaseAll()
        }
        root.postDelayed({
            if (dialog.isShowing) {
                dialog.dismiss()
                releaseAll()
            }
        }, 15000L)
        root.postDelayed({
            if (!started && dialog.isShowing) {
                dialog.dismiss()
                releaseAll()
                onFail()
            }
        }, 12000L)
    }

    /**
     * The video of showVideoWithAudio is prepared: it is shown in front of the poster with its label,
     * the audio starts, and the audio completion listener is set only now.
     */
    internal fun onPreparedEffect(activity: Activity, audioMp: MediaPlayer, root: FrameLayout, textureView: TextureView, label: String, dialog: Dialog, videoMp: Ref.ObjectRef<MediaPlayer>, prepared: MediaPlayer) {
        showPreparedVideo(activity, root, textureView, label)
        // remove returns true only if the audio prepared first and was parked by its prepared
        // listener, so it is started now. Otherwise the prepared listener is replaced to start the
        // audio as soon as it is ready, and the player never enters the set.
        if (preparedAudio.remove(audioMp)) {
            try { audioMp.start() } catch (_: Exception) {}
        } else {
            audioMp.setOnPreparedListener { try { it.start() } catch (_: Exception) {} }
        }
        // Whichever player ends first closes the effect: audio completion here, video completion
        // in showVideoWithAudio.
        audioMp.setOnCompletionListener {
            dialog.dismiss()
            // videoMp.element is read when the audio completes, not when the listener is set.
            releasePlayers(videoMp.element, audioMp)
        }
    }

    // The prepared clip replaces the poster: the texture and label are rebuilt with the texture in front.
    private fun showPreparedVideo(activity: Activity, root: FrameLayout, textureView: TextureView, label: String) {
        // The view tree is rebuilt on the UI thread.
        activity.runOnUiThread {
            // المقطع جاهز: أزل الغلاف واعرض المقطع
            root.removeAllViews()
            root.addView(textureView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            if (label.isNotEmpty()) {
                val lbl = TextView(activity).apply {
                    text = label; setTextColor(Color.WHITE)
                    textSize = 22f; setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setShadowLayer(6f, 0f, 0f, Color.BLACK)
                }
                root.addView(lbl, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (60 * activity.resources.displayMetrics.density).toInt() })
            }
            textureView.visibility = View.VISIBLE
            textureView.bringToFront()
        }
    }

    /**
     * Each call has its own try, so an exception from one, such as isPlaying on an already
     * released player throwing IllegalStateException, does not skip the rest; several exit paths
     * can call this without an exception escaping.
     */
    private fun releasePlayers(videoMp: MediaPlayer, audioMp: MediaPlayer) {
        try { if (videoMp.isPlaying) videoMp.stop() } catch (_: Exception) {}
        try { audioMp.release() } catch (_: Exception) {}
        try { videoMp.release() } catch (_: Exception) {}
    }

    // يحجّم المقطع ليناسب الشاشة مع الحفاظ على النسبة
    internal fun positionVideo(textureView: TextureView, videoW: Int, videoH: Int, activity: Activity) {
        // Zero or negative sizes, which mean the dimensions are not known, leave the transform
        // unchanged.
        if (videoW <= 0 || videoH <= 0) return
        val screenW = activity.resources.displayMetrics.widthPixels.toFloat()
        val screenH = activity.resources.displayMetrics.heightPixels.toFloat()
        // The factors are relative to the display size, which the full-screen TextureView of the
        // callers spans, because the view stretches each frame to its bounds. Example: screen 1080
        // x 1920, video 1920 x 1080: scale = min(0.5625, 1.78) = 0.5625; the x factor is 1920 x
        // 0.5625 / 1080 = 1.0 and the y factor 1080 x 0.5625 / 1920 ≈ 0.316, pivoted on the screen
        // centre, giving a centred 1080 x 607 band.
        val scale = Math.min(screenW / videoW, screenH / videoH)
        val matrix = Matrix()
        matrix.setScale(videoW * scale / screenW, videoH * scale / screenH, screenW / 2f, screenH / 2f)
        textureView.setTransform(matrix)
    }

    /**
     * Shows a text card while playing an audio source; src goes straight to setDataSource(String)
     * as a path or URL string, with no http check. The card closes on completion, error, tap or
     * after 8 s, and onFail runs when setup or playback fails.
     */
    internal fun showAudioEffect(activity: Activity, src: String, label: String, onFail: () -> Unit = {}) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.parseColor("#B3000000"))
        val tv = TextView(activity)
        // A blank source still shows the card with a note that no sound is available, plays
        // nothing, and closes by tap or the 8 s timer.
        tv.text = if (src.isBlank()) "$label\n\n(صوت غير متوفر)" else "🔊\n$label"
        tv.setTextColor(Color.WHITE)
        tv.textSize = 26f
        tv.gravity = Gravity.CENTER
        tv.setTypeface(null, Typeface.BOLD)
        tv.setShadowLayer(6f, 0f, 0f, Color.BLACK)
        root.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.black)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // Created even for a blank source, so the tap and timer handlers always have a player to
        // stop and release.
        val mp = MediaPlayer()
        if (src.isNotBlank()) {
            try {
                mp.setDataSource(src)
                mp.setOnPreparedListener { mp.start() }
                mp.setOnErrorListener { _, _, _ ->
                    try { mp.release() } catch (_: Exception) {}
                    // Dismissal and onFail are posted to the UI thread.
                    activity.runOnUiThread {
                        dialog.dismiss()
                        onFail()
                    }
                    true
                }
                mp.setOnCompletionListener {
                    activity.runOnUiThread { dialog.dismiss() }
                    try { mp.release() } catch (_: Exception) {}
                }
                mp.prepareAsync()
            } catch (e: Exception) {
                try { mp.release() } catch (_: Exception) {}
                activity.runOnUiThread {
                    dialog.dismiss()
                    onFail()
                }
            }
        }
        root.setOnClickListener {
            dialog.dismiss()
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
        root.postDelayed({
            if (dialog.isShowing) {
                dialog.dismiss()
                try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
                try { mp.release() } catch (_: Exception) {}
            }
        }, 8000L)
    }

    // انفجار إيموجي من منتصف الشاشة مع عنوان الدخول
    internal fun showEntryBurst(activity: Activity, emoji: String, name: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.parseColor("#B3000000"))
        val dm = activity.resources.displayMetrics
        val cx = dm.widthPixels / 2f
        val cy = dm.heightPixels / 2f
        val symbols = arrayOf(emoji, "⭐", "✨", "💫", "🌟")
        // 28 symbols spaced 12.857° apart, which is 360/28, form one full ring. i % 5 cycles the
        // given emoji and four sparkle symbols, so the emoji appears 6 times, at i = 0, 5, 10, 15,
        // 20 and 25.
        for (i in 0 until 28) {
            val tv = TextView(activity)
            tv.text = symbols[i % 5]
            tv.textSize = Random.nextFloat() * 26f + 18f
            tv.alpha = 1f
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The 30 px offset puts each small view roughly centred on the screen middle; the same
            // 30 px is subtracted from each target.
            lp.leftMargin = cx.toInt() - 30
            lp.topMargin = cy.toInt() - 30
            root.addView(tv, lp)
            val angle = i * 12.857f * Math.PI / 180
            // Travel distance is random between 10% and 45% of screen width, e.g. 108 to 486 px on
            // a 1080 px screen.
            val dist = (Random.nextFloat() * (dm.widthPixels * 0.35f) + dm.widthPixels * 0.1f).toDouble()
            val tx = (Math.cos(angle) * dist).toFloat() - 30f
            val ty = (Math.sin(angle) * dist).toFloat() - 30f
            val animX = ObjectAnimator.ofFloat(tv, "translationX", 0f, tx)
            // nextLong excludes its upper bound, so durations run 900 to 1799 ms, and each fade
            // begins at half its duration.
            animX.duration = Random.nextLong(900L, 1800L)
            animX.interpolator = DecelerateInterpolator()
            val animY = ObjectAnimator.ofFloat(tv, "translationY", 0f, ty)
            animY.duration = animX.duration
            animY.interpolator = DecelerateInterpolator()
            val fade = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f)
            fade.duration = animX.duration
            fade.startDelay = animX.duration / 2
            val set = AnimatorSet()
            set.playTogether(animX, animY, fade)
            set.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    root.removeView(tv)
                }
            })
            set.start()
        }

        val title = TextView(activity)
        title.text = "🌟 $name دخل الغرفة"
        title.setTextColor(Color.parseColor("#FFD700"))
        title.textSize = 26f
        title.setTypeface(null, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        title.setShadowLayer(8f, 0f, 0f, Color.BLACK)
        val titleLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        titleLp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        titleLp.bottomMargin = (120 * activity.resources.displayMetrics.density).toInt()
        root.addView(title, titleLp)
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // The title pops from nothing to 2.2 times its size and settles at 1 within 700 ms.
        val scaleX = ObjectAnimator.ofFloat(title, "scaleX", 0f, 2.2f, 1f)
        scaleX.duration = 700L
        scaleX.interpolator = OvershootInterpolator()
        val scaleY = ObjectAnimator.ofFloat(title, "scaleY", 0f, 2.2f, 1f)
        scaleY.duration = 700L
        scaleY.interpolator = OvershootInterpolator()
        val set = AnimatorSet()
        set.playTogether(scaleX, scaleY)
        set.start()
        root.setOnClickListener { dialog.dismiss() }
        // The dialog closes at 2600 ms unless it was tapped away earlier.
        Handler(activity.mainLooper).postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, 2600L)
    }

    /**
     * Builds the emoji dialog for a table entry, hands the centred emoji view to one animation
     * routine chosen by animationType, then closes after a fixed time per type or on tap.
     * transparent = true is how overlayPreset draws over other media without a dark backdrop.
     */
    internal fun showProgrammaticEffect(
        activity: Activity,
        giftEffect: GiftEffect,
        giftId: String,
        senderName: String,
        customName: String = "",
        transparent: Boolean = false
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(activity)
        if (transparent) {
            root.setBackgroundColor(Color.TRANSPARENT)
        } else {
            root.setBackgroundColor(Color.parseColor("#CC000000"))
        }
        val emojiView = TextView(activity)
        emojiView.text = giftEffect.emoji
        emojiView.textSize = 80f
        emojiView.gravity = Gravity.CENTER
        // The emoji view is a fixed 120 dp square centred on screen; the animation routines move
        // it by translation from that centre.
        val sz = (120 * activity.resources.displayMetrics.density).toInt()
        val lp = FrameLayout.LayoutParams(sz, sz)
        lp.gravity = Gravity.CENTER
        root.addView(emojiView, lp)
        if (senderName.isNotEmpty()) {
            val sender = TextView(activity)
            // customName wins; a blank one falls back to GiftRepository.arabicName for giftId.
            sender.text = "🎁 $senderName أرسل ${customName.ifBlank { GiftRepository.arabicName(giftId) }}"
            sender.setTextColor(Color.WHITE)
            sender.textSize = 16f
            sender.setTypeface(null, Typeface.BOLD)
            sender.gravity = Gravity.CENTER
            sender.setShadowLayer(4f, 0f, 0f, Color.BLACK)
            val senderLp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            senderLp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            senderLp.bottomMargin = (100 * activity.resources.displayMetrics.density).toInt()
            root.addView(sender, senderLp)
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.show()

        // Type 6, used by the lucky entries, and any other value match no branch, so the emoji
        // just stays in the centre.
        when (giftEffect.animationType) {
            0 -> animateFalling(root, emojiView, giftEffect)
            1 -> animateDriving(root, emojiView, giftEffect)
            2 -> animatePulse(root, emojiView, giftEffect)
            3 -> animateBounce(root, emojiView, giftEffect)
            4 -> animateFireworks(root, emojiView, giftEffect)
            5 -> animateRocket(root, emojiView, giftEffect)
        }
        // مدة العرض حسب نوع الحركة
        val duration = when (giftEffect.animationType) {
            // The times follow each routine's main motion, e.g. type 0 falls for 3000 ms and type
            // 4 fades its emoji between 2500 and 3300 ms before closing at 3500 ms.
            0 -> 3000L
            1 -> 2500L
            2 -> 2000L
            3 -> 2500L
            4 -> 3500L
            5 -> 3000L
            else -> 2500L
        }
        root.setOnClickListener { dialog.dismiss() }
        Handler(activity.mainLooper).postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, duration)
    }

    private fun animateFalling(container: FrameLayout, view: TextView, effect: GiftEffect) {
        val dm = container.resources.displayMetrics
        // Translations are relative to the centred position, so moving from -200 to screen height
        // + 200 carries the emoji well past the bottom edge.
        val endY = dm.heightPixels + 200f
        view.translationY = -200f
        view.rotation = 0f
        // Six extra copies fall from the top at random x positions, with random sizes of 20 to 50
        // sp, delays under 500 ms and durations of 1.5 to 3 s; each removes itself when it ends.
        for (i in 0 until 6) {
            val tv = TextView(container.context)
            tv.text = effect.emoji
            tv.textSize = Random.nextFloat() * 30f + 20f
            tv.alpha = 0.7f
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.leftMargin = Random.nextInt(dm.widthPixels)
            container.addView(tv, lp)
            val fall = ObjectAnimator.ofFloat(tv, "translationY", -200f, endY)
            fall.duration = Random.nextLong(1500L, 3000L)
            fall.startDelay = Random.nextLong(0L, 500L)
            fall.interpolator = AccelerateInterpolator()
            fall.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    container.removeView(tv)
                }
            })
            fall.start()
        }
        val fall = ObjectAnimator.ofFloat(view, "translationY", -200f, endY)
        fall.duration = 3000L
        fall.interpolator = AccelerateInterpolator()
        val rotate = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)
        rotate.duration = 3000L
        rotate.interpolator = LinearInterpolator()
        // Only scaleX is animated, so the emoji stretches horizontally during the first second.
        val scale = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f, 1f)
        scale.duration = 1000L
        scale.interpolator = OvershootInterpolator()
        val set = AnimatorSet()
        set.playTogether(fall, rotate, scale)
        set.start()
    }

    private fun animateDriving(container: FrameLayout, view: TextView, effect: GiftEffect) {
        val dm = container.resources.displayMetrics
        // The emoji travels from 200 px left of its centred position to screen width + 200 px
        // right of it over 2500 ms.
        val endX = dm.widthPixels + 200f
        val midY = dm.heightPixels / 2f
        view.translationX = -200f
        val baseY = 0f
        view.translationY = baseY
        view.textSize = 100f
        val drive = ObjectAnimator.ofFloat(view, "translationX", -200f, endX)
        drive.duration = 2500L
        drive.interpolator = AccelerateDecelerateInterpolator()
        // repeatCount 8 gives nine 300 ms hops of 60 px, 2700 ms in all.
        val bump = ObjectAnimator.ofFloat(view, "translationY", baseY, baseY - 60f, baseY)
        bump.duration = 300L
        bump.repeatCount = 8
        bump.interpolator = AccelerateDecelerateInterpolator()
        // سحب دخان خلف المركبة
        for (i in 0 until 5) {
            val tv = TextView(container.context)
            tv.text = "💨"
            tv.textSize = 30f
            tv.alpha = 0.5f
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Five puffs are placed in the left third of the screen within 50 px of the vertical
            // middle, fading out 200 ms apart and removing themselves afterwards.
            lp.leftMargin = Random.nextInt(dm.widthPixels / 3)
            lp.topMargin = (Random.nextFloat() * 100 + midY - 50).toInt()
            container.addView(tv, lp)
            val fade = ObjectAnimator.ofFloat(tv, "alpha", 0.5f, 0f)
            fade.duration = 1500L
            fade.startDelay = i.toLong() * 200
            fade.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    container.removeView(tv)
                }
            })
            fade.start()
        }
        val set = AnimatorSet()
        set.playTogether(drive, bump)
        set.start()
    }

    private fun animatePulse(container: FrameLayout, view: TextView, effect: GiftEffect) {
        view.scaleX = 0.1f
        view.scaleY = 0.1f
        view.alpha = 0f
        // The grow overshoots through 2 and 1.5 down to 1 in 1200 ms while the emoji fades in over
        // the first 400 ms.
        val growX = ObjectAnimator.ofFloat(view, "scaleX", 0.1f, 2f, 1.5f, 1f)
        growX.duration = 1200L
        growX.interpolator = OvershootInterpolator()
        val growY = ObjectAnimator.ofFloat(view, "scaleY", 0.1f, 2f, 1.5f, 1f)
        growY.duration = 1200L
        growY.interpolator = OvershootInterpolator()
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        fadeIn.duration = 400L
        val pulseX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.2f, 1f)
        pulseX.duration = 500L
        // Pulses wait 1200 ms so they follow the grow; repeatCount 2 gives three 500 ms pulses
        // ending at 2700 ms.
        pulseX.startDelay = 1200L
        pulseX.repeatCount = 2
        val pulseY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.2f, 1f)
        pulseY.duration = 500L
        pulseY.startDelay = 1200L
        pulseY.repeatCount = 2
        val flicker = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.6f, 1f)
        flicker.duration = 800L
        // The flicker starts at 1500 ms and runs four 800 ms cycles.
        flicker.startDelay = 1500L
        flicker.repeatCount = 3
        val set = AnimatorSet()
        set.playTogether(growX, growY, fadeIn)
        // with(growX) only ties each animation's start to growX; its own startDelay still decides
        // when it actually runs.
        set.play(pulseX).with(growX)
        set.play(pulseY).with(growX)
        set.play(flicker).with(growX)
        set.start()
    }

    private fun animateBounce(container: FrameLayout, view: TextView, effect: GiftEffect) {
        val dm = container.resources.displayMetrics
        // The emoji starts 200 px beyond the screen height below its centred position and rises in
        // 600 ms to a third of the screen height below centre, shrinking from 1.5 to 1 on the way.
        val startY = dm.heightPixels + 200f
        val restY = dm.heightPixels / 3f
        view.translationY = startY
        view.scaleX = 1.5f
        view.scaleY = 1.5f
        val rise = ObjectAnimator.ofFloat(view, "translationY", startY, restY)
        rise.duration = 600L
        rise.interpolator = DecelerateInterpolator()
        // The keyframes dip 100 px, come back to 50 and settle at 75 px below the rest point.
        val bounce = ObjectAnimator.ofFloat(view, "translationY", restY, restY + 100f, restY + 50f, restY + 75f)
        bounce.duration = 800L
        bounce.startDelay = 600L
        bounce.interpolator = AccelerateDecelerateInterpolator()
        val wobble = ObjectAnimator.ofFloat(view, "rotation", -10f, 10f, -5f, 5f, 0f)
        wobble.duration = 1000L
        wobble.startDelay = 600L
        val shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 1.5f, 1f)
        shrinkX.duration = 600L
        val shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 1.5f, 1f)
        shrinkY.duration = 600L
        val set = AnimatorSet()
        set.playTogether(rise, shrinkX, shrinkY)
        set.play(bounce).after(600L)
        set.play(wobble).after(600L)
        set.start()
    }

    private fun animateFireworks(container: FrameLayout, view: TextView, effect: GiftEffect) {
        val dm = container.resources.displayMetrics
        val cx = dm.widthPixels / 2f
        val cy = dm.heightPixels / 2f
        val offset = 60f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 0f
        view.scaleY = 0f
        val sparks = arrayOf("✨", "💫", "⭐", "🌟", "💥")
        // 16 sparks spaced 22.5° apart (360/16) start with their top-left at the screen centre and
        // fly 200 to 500 px outward, with 60 px subtracted from both targets.
        for (i in 0 until 16) {
            val tv = TextView(container.context)
            tv.text = sparks[i % 5]
            tv.textSize = Random.nextFloat() * 20f + 15f
            tv.alpha = 1f
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.leftMargin = cx.toInt()
            lp.topMargin = cy.toInt()
            container.addView(tv, lp)
            val angle = i * 22.5 * Math.PI / 180
            val dist = (Random.nextFloat() * 300f + 200f).toDouble()
            val tx = (Math.cos(angle) * dist).toFloat() - offset
            val ty = (Math.sin(angle) * dist).toFloat() - offset
            val animX = ObjectAnimator.ofFloat(tv, "translationX", 0f, tx)
            animX.duration = Random.nextLong(800L, 1500L)
            animX.interpolator = DecelerateInterpolator()
            val animY = ObjectAnimator.ofFloat(tv, "translationY", 0f, ty)
            animY.duration = animX.duration
            animY.interpolator = DecelerateInterpolator()
            val fade = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f)
            fade.duration = animX.duration
            fade.startDelay = 300L
            val set = AnimatorSet()
            set.playTogether(animX, animY, fade)
            // Each spark set waits 200 to 499 ms; its fade starts 300 ms into the flight, lasts as
            // long as the flight, and the view removes itself at the end.
            set.startDelay = 200 + Random.nextLong(0L, 300L)
            set.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    container.removeView(tv)
                }
            })
            set.start()
        }
        // The main emoji pops from 0 through 2.5 to 1 in 800 ms and fades out from 2500 to 3300
        // ms.
        val popX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 2.5f, 1f)
        popX.duration = 800L
        popX.interpolator = OvershootInterpolator()
        val popY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 2.5f, 1f)
        popY.duration = 800L
        popY.interpolator = OvershootInterpolator()
        val fade = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        fade.duration = 800L
        fade.startDelay = 2500L
        val set = AnimatorSet()
        set.playTogether(popX, popY, fade)
        set.start()
    }

    private fun animateRocket(container: FrameLayout, view: TextView, effect: GiftEffect) {
        val dm = container.resources.displayMetrics
        val cx = dm.widthPixels / 2f
        val startY = dm.heightPixels + 200f
        val offset = 60f
        val baseX = 0f
        view.translationX = baseX
        view.translationY = startY
        view.textSize = 100f
        // لهب وشرر خلف الصاروخ
        for (i in 0 until 9) {
            val tv = TextView(container.context)
            tv.text = arrayOf("🔥", "💥", "⭐")[i % 3]
            tv.textSize = Random.nextFloat() * 25f + 20f
            tv.alpha = 0.8f
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Nine flame and spark views sit 100 px above the bottom in a 60 px wide band starting
            // 30 px left of centre; each drops 400 px while fading, launched 150 ms apart, and the
            // drop's listener removes the view.
            lp.leftMargin = (Random.nextFloat() * offset + cx - 30).toInt()
            val flameY = dm.heightPixels - 100f
            lp.topMargin = flameY.toInt()
            container.addView(tv, lp)
            val drop = ObjectAnimator.ofFloat(tv, "translationY", 0f, 400f)
            drop.duration = Random.nextLong(800L, 1500L)
            drop.startDelay = i.toLong() * 150
            drop.interpolator = AccelerateInterpolator()
            val fade = ObjectAnimator.ofFloat(tv, "alpha", 0.8f, 0f)
            fade.duration = drop.duration
            fade.startDelay = drop.startDelay
            drop.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    container.removeView(tv)
                }
            })
            drop.start()
            fade.start()
        }
        // The rocket rises, accelerating, from 200 px beyond the screen height below its centred
        // position to 200 px above that position in 3000 ms.
        val launch = ObjectAnimator.ofFloat(view, "translationY", startY, -200f)
        launch.duration = 3000L
        launch.interpolator = AccelerateInterpolator()
        val shake = ObjectAnimator.ofFloat(view, "translationX", baseX, baseX - 10f, baseX + 10f, baseX)
        shake.duration = 100L
        // 31 shakes of 100 ms, 3100 ms in all, move it ±10 px around its centre line while it
        // rises.
        shake.repeatCount = 30
        val set = AnimatorSet()
        set.playTogether(launch, shake)
        set.start()
    }

    private fun playRawSound(activity: Activity, sound: String) {
        if (sound.isEmpty()) return
        val resId = activity.resources.getIdentifier(sound, "raw", activity.packageName)
        if (resId == 0) return
        try {
            // MediaPlayer.create returns null when the resource cannot be opened, hence the
            // null-checked calls; the player releases itself when playback completes.
            val mp = MediaPlayer.create(activity, resId)
            mp?.start()
            mp?.setOnCompletionListener { it.release() }
        } catch (_: Exception) {}
    }
}
