/*
 * Shows a bottom sheet where the user picks a gift from tabbed pages, a quantity and the mic seats
 * to send it to, then sends it. onCreate reads the room and sender ids from the arguments.
 * onCreateView wires the pager, the quantity dialog, the mic picker and the send button, while
 * loadMaxMics and loadOwnedGifts fill fields in the background. Sending takes one of three paths:
 * CP gifts go to the sender's partner seat through sendCpGiftToPartner, lucky gifts go through
 * GiftSender.sendLuckyGift, and all others go through GiftSender.sendGift at price zero when the
 * gift is owned and not expired. selectedGift, quantity and selectedMics are shared by the price
 * row, the mic label and the send handler.
 */
package com.valmerix.app

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.valmerix.app.gifts.GiftSender
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Selection state lives only in fields and is not written to savedInstanceState, so a recreated
 * sheet starts with no gift, quantity 1 and no mics.
 */
class GiftBottomSheet : BottomSheetDialogFragment() {

    companion object {
        init {
            // Runs in the companion's init, so the Arabic-keyed translations are registered when
            // the class loads, before any L10n.t call here; each value keeps the same %1$d or %1$s
            // placeholders as its key.
            L10n.register(mapOf(
                "اختر هدية" to "Choose a gift",
                "اختر مايك" to "Choose a mic",
                "🎁 هدية خاصة — تُرسل مجاناً" to "🎁 Special gift — sent for free",
                "لا يوجد مستخدمين" to "No users here",
                "الكمية" to "Quantity",
                "الكمية: %1\$d" to "Quantity: %1\$d",
                "🪙 %1\$d" to "🪙 %1\$d",
                "🪙 %1\$d × %2\$d = %3\$d" to "🪙 %1\$d × %2\$d = %3\$d",
                "اختر الماكات" to "Select Mics",
                "اختيار الكل" to "Select All",
                "حسناً" to "OK",
                "مستخدم" to "User",
                "لم تُحدَّد الماكات" to "No mics selected",
                "المحدد: %1\$s" to "Selected: %1\$s",
                "المحدد: %1\$s و%2\$d آخرين" to "Selected: %1\$s and %2\$d more"
            ))
        }
    }

    private var selectedGift: Gift? = null
    private var roomId: String = ""
    private var senderDisplayId: String = ""
    private var senderUid: String = ""
    /**
     * Changed only by the quantity dialog, which offers six fixed amounts, so it is always at
     * least 1.
     */
    private var quantity = 1
    /**
     * Zero-based seat numbers parsed from "seat_N" keys; the same list object is passed as
     * targetMics to the senders and to the local effect.
     */
    private val selectedMics = ArrayList<Int>()
    /**
     * Starts at 15 and is overwritten when loadMaxMics gets the room settings.
     */
    private var maxMics = 15
    /**
     * Bound to the main looper; it posts the 1.2 second fallback in the CP send path.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** مجموعة الهدايا المملوكة التي لم تنتهِ صلاحيتها */
    private val ownedGifts = HashSet<String>()

    /** استُدعي بعد أي إرسال فعلي (عادي أو CP) */
    var onSendCommitted: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments become empty strings. An empty userId blocks CP and lucky sends, and
        // an empty displayId skips the owned-gift lookup.
        roomId        = arguments?.getString("roomId") ?: ""
        senderDisplayId = arguments?.getString("displayId") ?: ""
        senderUid     = arguments?.getString("userId") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view       = inflater.inflate(R.layout.sheet_gifts, container, false)
        val giftPager  = view.findViewById<ViewPager2>(R.id.giftPager)
        val giftTabs   = view.findViewById<TabLayout>(R.id.giftTabs)
        val btnQty     = view.findViewById<Button>(R.id.btnQuantity)
        val txtQty     = view.findViewById<TextView>(R.id.txtQuantity)
        val btnMics    = view.findViewById<Button>(R.id.btnSelectMics)
        val txtMics    = view.findViewById<TextView>(R.id.txtSelectedMics)
        val btnSend    = view.findViewById<Button>(R.id.btnSend)
        val txtPrice   = view.findViewById<TextView>(R.id.txtPriceRow)

        // selectedGift is still null here, so the row starts with the choose-a-gift prompt.
        updatePriceRow(txtPrice)
        loadMaxMics()
        // Both loads are asynchronous; if the user sends before ownedGifts is filled, an owned
        // gift is charged at its normal price.
        loadOwnedGifts()

        // The isAdded check stops the callback from calling requireActivity after the sheet has
        // been detached. The tab titles index the same pages list the adapter was given, so tabs
        // and pages stay aligned.
        GiftRepository.loadAdminGifts(onDone = {
            if (!isAdded) return@loadAdminGifts
            val pages = GiftRepository.getGiftPages()
            giftPager.adapter = GiftPagerAdapter(requireActivity(), pages) { gift ->
                selectedGift = gift
                // Reprices at once so the row matches the newly picked gift at the current
                // quantity.
                updatePriceRow(txtPrice)
            }
            TabLayoutMediator(giftTabs, giftPager) { tab, pos ->
                tab.text = pages[pos].title
            }.attach()
        }, myDisplayId = senderDisplayId)

        btnQty.setOnClickListener {
            // Picking "50" for a 20-coin gift sets quantity to 50, and the price row then shows 20
            // × 50 = 1000.
            val amounts = arrayOf("1", "5", "10", "50", "100", "500")
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("الكمية"))
                .setItems(amounts) { _, i ->
                    quantity = amounts[i].toInt()
                    txtQty.text = L10n.t("الكمية: %1\$d", quantity)
                    updatePriceRow(txtPrice)
                }.show()
        }

        btnMics.setOnClickListener { selectMics(txtMics) }

        btnSend.setOnClickListener {
            // Copied into a local so the null check smart-casts for the rest of the handler.
            val gift = selectedGift
            if (gift == null) {
                Toast.makeText(requireContext(), L10n.t("اختر هدية"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // CP gifts skip this check because their target is the partner's seat, which is looked
            // up later.
            if (selectedMics.isEmpty() && gift.type != "cp") {
                Toast.makeText(requireContext(), L10n.t("اختر مايك"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A gift counts as lucky by its type or by the lucky pool, and a lucky gift is never
            // made free even if it is owned.
            val isLucky = gift.type == "lucky" || LuckyGiftPoolManager.isLuckyGift(gift.id)
            val isFree = !isLucky && ownedGifts.contains(gift.id)

            // ── هدية CP — تُرسل لشريك المرسل مباشرة ──
            if (gift.type == "cp") {
                // The CP path needs the uid because partner relations are loaded by it.
                val senderId = senderUid
                if (senderId.isEmpty()) {
                    Toast.makeText(requireContext(), L10n.t("تعذّر التحقق من حسابك"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The activity is captured now so the async result can still show a toast after
                // the sheet has been dismissed.
                val cpHost = requireActivity()
                sendCpGiftToPartner(senderId, gift, quantity) { ok, msg ->
                    cpHost.runOnUiThread {
                        if (!cpHost.isFinishing && !cpHost.isDestroyed) {
                            Toast.makeText(cpHost, msg, if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
                        }
                    }
                    // Only a successful CP send commits and dismisses; on failure the sheet stays
                    // open so the user can choose again.
                    if (ok) { onSendCommitted?.invoke(); dismiss() }
                }
                return@setOnClickListener
            }

            // Zero applies only to the regular sendGift call; the lucky path always passes
            // gift.price.
            val price    = if (isFree) 0 else gift.price
            if (isFree) {
                Toast.makeText(requireContext(), L10n.t("🎁 هدية خاصة — تُرسل مجاناً"), Toast.LENGTH_SHORT).show()
            }

            // 🎰 هدية الحظ — إرسال عبر GiftSender.sendLuckyGift
            if (isLucky) {
                val senderId = senderUid
                if (senderId.isEmpty()) {
                    Toast.makeText(requireContext(), L10n.t("❌ تعذّر التحقق من حسابك — أعد فتح الغرفة"), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // A lucky gift with no positive price is rejected before any send is attempted.
                if (gift.price <= 0) {
                    Toast.makeText(requireContext(), L10n.t("🎰 هدية المحظوظ بدون مبلغ"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val host = requireActivity()
                GiftSender.sendLuckyGift(
                    roomId      = roomId,
                    senderDisplayId = senderDisplayId,
                    senderUid   = senderId,
                    giftId      = gift.id,
                    name        = gift.name,
                    image       = gift.effectiveImage(),
                    sound       = gift.sound,
                    effect      = gift.effect,
                    price       = gift.price,
                    quantity    = quantity,
                    targetType  = "MIC",
                    targetMics  = selectedMics,
                    onResult    = { ok, msg ->
                        host.runOnUiThread {
                            if (!host.isFinishing && !host.isDestroyed) {
                                Toast.makeText(host, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            } else {
            // Regular path: sends at the possibly-zero price to every seat in selectedMics.
            val host = requireActivity()
            GiftSender.sendGift(
                roomId       = roomId,
                senderDisplayId = senderDisplayId,
                giftId       = gift.id,
                name         = gift.name,
                image        = gift.effectiveImage(),
                sound        = gift.sound,
                effect       = gift.effect,
                price        = price,
                quantity     = quantity,
                targetType   = "MIC",
                targetMics   = selectedMics,
                onResult = { ok, msg ->
                    host.runOnUiThread {
                        if (!host.isFinishing && !host.isDestroyed) {
                            Toast.makeText(host, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
            }

            // The local effect plays right after the send is issued and does not wait for
            // onResult, so it shows whatever the server result turns out to be.
            triggerLocalEffect(gift, isLucky)
            // The CP path has already returned, so only lucky and regular sends reach this commit
            // and dismiss.
            onSendCommitted?.invoke()
            dismiss()
        }

        return view
    }

    /**
     * Widens the price to Long before multiplying so large totals do not overflow. With price 25
     * and quantity 10 the row shows 🪙 25 × 10 = 250; with quantity 1 it shows 🪙 25.
     */
    private fun updatePriceRow(txt: TextView) {
        val gift = selectedGift
        if (gift == null) { txt.text = L10n.t("اختر هدية"); return }
        val each  = gift.price.toLong()
        val total = each * quantity
        txt.text  = if (quantity > 1) L10n.t("🪙 %1\$d × %2\$d = %3\$d", each, quantity, total) else L10n.t("🪙 %1\$d", total)
    }

    private fun triggerLocalEffect(gift: Gift, isLucky: Boolean) {
        // Returns quietly when the sheet has no live host activity; the seat list is looked up in
        // the activity's layout, not the sheet's.
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        val seatRecycler = act.findViewById<RecyclerView>(R.id.micRecycler)
        GiftEffectManager.show(
            activity         = act,
            sound            = gift.sound,
            effect           = gift.effect,
            senderName       = senderDisplayId,
            giftId           = gift.id,
            giftName         = gift.name,
            image            = gift.effectiveImage(),
            micRecycler      = seatRecycler,
            targetMics       = selectedMics,
            isLucky          = isLucky
        )
    }

    /**
     * يرسل هدية CP إلى شريك المُرسل مباشرة — إذا لم يوجد شريك تظهر رسالة خطأ.
     * الاعتماد الوحيد على الشريك، لا تُستخدم الماكات المختارة.
     */
    private fun sendCpGiftToPartner(
        senderId: String,
        gift: Gift,
        quantity: Int,
        callback: (Boolean, String) -> Unit
    ) {
        // ── الخطوة 1: قراءة علاقات CP وأخذ أول شريك له displayId ──
        CpManager.loadCpRelations(senderId) { info ->
            val primary = info.relations.firstOrNull { it.partnerDisplayId.isNotEmpty() }
            // Uses the first relation that has a display id; with none, both values fall back to
            // empty strings, which step 2 treats as no partner.
            val partnerDisplayId = primary?.partnerDisplayId ?: ""
            val partnerUid       = primary?.partnerUid ?: ""

            // ── الخطوة 2: لم أجد CP ──
            if (partnerDisplayId.isEmpty()) {
                callback(false, L10n.t("💔 ما عندك سي بي — هديّات السي بي للشريك بس"))
                return@loadCpRelations
            }

            // ── الخطوة 3: شريك موجود ولكن uid غير ظاهر ──
            if (partnerUid.isEmpty()) {
                callback(false, L10n.t("ما قدرت ألاقي شريكك"))
                return@loadCpRelations
            }

            // ── الخطوة 4: البحث عن مقعد الشريك في الغرفة مباشرة ──
            RvDatabase.getInstance().getReference("rooms").child(roomId).child("mics")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snap: DataSnapshot) {
                        // -1 means the partner was not found on any seat.
                        var partnerSeat = -1
                        for (pv in snap.children) {
                            // Each seat is identified by displayId, falling back to userId, and
                            // that value is compared only with the partner's display id.
                            val pd = pv.child("displayId").value?.toString()
                                ?: pv.child("userId").value?.toString() ?: ""
                            if (pd.isEmpty()) continue
                            if (pd == partnerDisplayId) {
                                val keyStr = pv.key ?: ""
                                // A key like "seat_3" gives seat 3. A key that does not parse
                                // gives -1, and the loop still breaks, so the partner is reported
                                // as not on a mic.
                                partnerSeat = keyStr.replace("seat_", "").toIntOrNull() ?: -1
                                break
                            }
                        }

                        // The gift is sent only when the partner holds a seat in this room.
                        if (partnerSeat < 0) {
                            callback(false, L10n.t("💕 لازم شريكك يكون على مايك بالغرفة"))
                        } else {
                            // Computed as Long, so price 100 with quantity 500 gives a support
                            // amount of 50000 without Int overflow.
                            val totalCost  = gift.price.toLong() * quantity.toLong()

                            // ── الخطوة 5: إرسال الهدية ثم إضافة الدعم ──
                            // نُرسل الهدية فوراً (لا تنتظر الدعم)، ونستخدم callback للدعم
                            // مع guard يضمن إنهاء الطلب حتى لو علق الدعم
                            GiftSender.sendGift(
                                roomId       = roomId,
                                senderDisplayId = senderDisplayId,
                                giftId       = gift.id,
                                name         = gift.name,
                                image        = gift.effectiveImage(),
                                sound        = gift.sound,
                                effect       = gift.effect,
                                price        = gift.price,
                                quantity     = quantity,
                                targetType   = "CP",
                                targetMics   = listOf(partnerSeat)
                            )
                            // guard يمنع استدعاء callback مرتين
                            val cbDone = AtomicBoolean(false)
                            // compareAndSet lets only the first of the level-up callback and the
                            // timeout reach the caller; the later one is dropped.
                            fun finishOnce(cb: Boolean, msg: String) {
                                if (cbDone.compareAndSet(false, true)) callback(cb, msg)
                            }
                            // The gift send above has no onResult, so this support call and the
                            // timeout are what decide the message the caller sees.
                            CpManager.addCpSupport(
                                roomId     = roomId,
                                senderUid  = senderId,
                                targetDisplayId = partnerDisplayId,
                                amount     = totalCost,
                                onLevelUp  = { newLevel ->
                                    finishOnce(true,
                                        L10n.t("💕 تم! مستوى العلاقة وصل %1\$d", newLevel)
                                    )
                                }
                            )
                            // احتياطي: لو لم يرد addCpSupport خلال 1.2 ثانية، أنهِ الطلب
                            handler.postDelayed({
                                // If onLevelUp has not fired within 1200 ms, success is reported
                                // with a plain sent message, and any later level-up message is
                                // ignored.
                                finishOnce(true, L10n.t("💕 انرسلت لشريكك"))
                            }, 1_200)
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {
                        // A failed seat read ends the request with an error, and no gift is sent.
                        callback(false, L10n.t("تعذّر قراءة المقاعد"))
                    }
                })
        }
    }

    /** يحمّل الحد الأقصى من عدد الماكات من إعدادات الغرفة. */
    private fun loadMaxMics() {
        // With maxSeats 20 and enlarged_maxSeats 40 valid until a future time, maxMics becomes 40;
        // once that time has passed it becomes 20; maxSeats 50 is capped to 30. The enlarged value
        // is not capped, and a failed read leaves the previous value.
        RvDatabase.getInstance().getReference("rooms").child(roomId).child("settings")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val maxSeats = snap.child("maxSeats").getValue(Int::class.java) ?: 15
                    val enlargedSeats = snap.child("enlarged_maxSeats").getValue(Int::class.java) ?: 0
                    // Read through toString so both numeric and string timestamps parse; an
                    // unparsable value becomes 0, which counts as not enlarged.
                    val enlargedUntil = snap.child("enlarged_until").value?.toString()?.toLongOrNull() ?: 0L
                    val hasEnlarged = enlargedSeats > 0 && enlargedUntil > System.currentTimeMillis()
                    maxMics = if (hasEnlarged) enlargedSeats else maxSeats.coerceAtMost(30)
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    private fun loadOwnedGifts() {
        // Without a display id nothing is loaded, ownedGifts stays empty and no gift is treated as
        // free.
        if (senderDisplayId.isEmpty()) return
        // أوجد مفتاح المستخدم في users/ عن طريق displayId
        UserResolver.findUserByDisplayId(
            RvDatabase.getInstance().getReference(), senderDisplayId
        ) { snap ->
            val key = snap?.key ?: return@findUserByDisplayId
            val now = System.currentTimeMillis()
            RvDatabase.getInstance().getReference("users")
                .child(key).child("ownedGifts")
                .get().addOnSuccessListener { snap ->
                    ownedGifts.clear()
                    for (child in snap.children) {
                        // Each value is an expiry time in milliseconds compared with the time
                        // taken before the read; non-numeric values become 0 and are left out.
                        val expireAt = (child.value as? Number)?.toLong() ?: 0L
                        if (expireAt > now) child.key?.let { ownedGifts.add(it) }
                    }
                }
        }
    }

    private fun selectMics(txt: TextView) {
        // Seats are fetched again on each press, and the raw snapshot is handed to
        // GiftSender.cacheMics before it is filtered.
        RvDatabase.getInstance().getReference("rooms").child(roomId).child("mics").get()
            .addOnSuccessListener { snap ->
                // ── كاش الماكات ──
                GiftSender.cacheMics(roomId, snap)
                // ── بناء قائمة الأشخاص على الماكات ──
                val users   = ArrayList<Int>()   // أرقام الماكات
                val labels  = ArrayList<String>()// نصوص عناصر القائمة
                val names   = ArrayList<String>()// أسماء للـ UI

                // Keeps only children whose key parses as a number after removing "seat_", sorted
                // numerically so seat_10 comes after seat_2.
                val sortedMics = snap.children
                    .mapNotNull { v -> v.key?.removePrefix("seat_")?.toIntOrNull()?.let { it to v } }
                    .sortedBy { it.first }

                for ((num, micSnap) in sortedMics) {
                    // displayId وإلا userId
                    val did  = micSnap.child("displayId").value?.toString()
                                 ?.takeIf { it.isNotEmpty() }
                                 ?: micSnap.child("userId").value?.toString() ?: ""
                    val name = micSnap.child("name").value?.toString() ?: ""
                    // A seat with neither an id nor a name is treated as empty and left off the
                    // list.
                    if (did.isEmpty() && name.isEmpty()) continue
                    users.add(num)   // رقم الماك = ما يُخزَّن كـ seatNumber
                    // Falls back from name to id to the generic "User" label.
                    val shownName = name.ifBlank { did.ifBlank { L10n.t("مستخدم") } }
                    names.add(shownName)
                    // Labels show seat + 1, so seat 0 appears as Mic 1, while users keeps the
                    // zero-based number.
                    labels.add("Mic ${num + 1} - $shownName")
                }

                // context is null if the sheet was detached before the fetch returned; then no
                // dialog is shown.
                val ctx = context ?: return@addOnSuccessListener
                if (users.isEmpty()) {
                    Toast.makeText(ctx, L10n.t("لا يوجد مستخدمين"), Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // Checks seats already in selectedMics; a selected seat that is not in this list
                // gets no checkbox and stays in selectedMics.
                val checked = BooleanArray(users.size).also { arr ->
                    selectedMics.forEach { seat -> users.indexOf(seat).takeIf { it >= 0 }?.let { arr[it] = true } }
                }
                // Refreshes the label from the current selection before the dialog opens.
                updateSelectedText(users, txt, names)

                // ─ شاشة multi-choice مع زر "اختيار الكل" ─
                val dialog = AlertDialog.Builder(ctx)
                    .setTitle(L10n.t("اختر الماكات"))
                    .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked ->
                        val u = users[which]
                        // The contains check keeps selectedMics free of duplicates.
                        if (isChecked) { if (!selectedMics.contains(u)) selectedMics.add(u) }
                        else           selectedMics.remove(u)
                        updateSelectedText(users, txt, names)
                    }
                    .setNeutralButton(L10n.t("اختيار الكل"), null) // ← handler مخصص بالأسفل
                    .setPositiveButton(L10n.t("حسناً"), null)
                    .create()

                dialog.setOnShowListener {
                    val lv = dialog.listView
                    val neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    neutralBtn.setOnClickListener {
                        // Compares counts to toggle: if the selection is at least as large as the
                        // list, the press clears all seats, otherwise it selects every listed
                        // seat.
                        val allChecked = selectedMics.size >= users.size
                        selectedMics.clear()
                        for (i in users.indices) {
                            // setItemChecked only updates the list rows and does not go through
                            // the multi-choice listener, so selectedMics is changed directly
                            // around this loop.
                            lv.setItemChecked(i, !allChecked)
                        }
                        if (!allChecked) selectedMics.addAll(users)
                        updateSelectedText(users, txt, names)
                    }
                }
                dialog.show()
            }
    }

    private fun updateSelectedText(users: ArrayList<Int>, txt: TextView, names: List<String>) {
        // Names follow seat order. With five selected seats named A to E, the label shows A، B، C
        // and 2 more.
        val selectedNames = users.filter { selectedMics.contains(it) }.map { label ->
            names[users.indexOf(label)]
        }
        txt.text = when {
            selectedNames.isEmpty()     -> L10n.t("لم تُحدَّد الماكات")
            // Up to three names are joined with the Arabic comma; more are cut to three plus a
            // count.
            selectedNames.size <= 3     -> L10n.t("المحدد: %1\$s", selectedNames.joinToString("، "))
            else                        -> L10n.t("المحدد: %1\$s و%2\$d آخرين", selectedNames.take(3).joinToString("، "), selectedNames.size - 3)
        }
    }

    /**
     * Sets the sheet height in onStart, when the dialog's view exists; integer math multiplies
     * first, so a 2000 px screen gives 1600 px.
     */
    override fun onStart() {
        super.onStart()
        dialog?.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )?.let { sheet ->
            sheet.layoutParams.height = resources.displayMetrics.heightPixels * 80 / 100
        }
    }
}
