/*
 * Hosts the live room list and its entry points: search, pull-to-refresh, room creation with a
 * cover image, joining by address, header shortcuts, a daily reward dialog and a voice service
 * shortcut. Room data arrives three ways: a size-limited query on liveRooms, rerun every minute
 * while resumed, a LiveDataManager listener and a realtime listener held in the companion. Both
 * listeners get rebuildRooms, the shared allRoomIds map and the adapter. Each start has a matching
 * stop: the timer is posted in onResume and removed in onPause and onDestroyView, and both
 * listeners attach in onViewCreated and detach in onDestroyView.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.load
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valmerix.rvdb.Transaction

class RoomsFragment : Fragment() {

    private val db = RvDb.db

    /**
     * Assigned in onCreateView. The listeners and onResume read it, so none of them may run before
     * the view is created.
     */
    private lateinit var adapter: RoomAdapter
    /**
     * An insertion-ordered map passed by reference to every rebuildRooms call here, so all three
     * data paths work on the same map.
     */
    private val allRoomIds = linkedMapOf<String, String>()

    /**
     * Bound to the main looper, so the periodic reload runs on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var autoRefreshRunnable: Runnable? = null
    /**
     * Used both as the delay before the first automatic reload after onResume and as the gap
     * between later reloads.
     */
    private val AUTO_REFRESH_INTERVAL_MS = 60_000L
    private var liveDataMgr: LiveDataManager? = null
    /**
     * Guards against double registration, since both onViewCreated and onResume try to attach.
     */
    private var isListenerAttached = false
    /**
     * The launcher below must be registered while the fragment is being constructed, so it is
     * fixed. It forwards each result to whichever callback showCreateRoomDialog stored here last.
     */
    private var onBgPicked: ((ActivityResult) -> Unit)? = null
    private val pickBgLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onBgPicked?.invoke(result) }

    companion object {
        /**
         * Lives in the companion, so every instance of this fragment shares one handler and one
         * pendingRef.
         */
        private val userSearchDoneQueryHandler = UserSearchDoneQueryHandler()
    }

    /**
     * Builds the view and wires the click and text listeners. The adapter starts empty, and live
     * loading begins in onViewCreated rather than here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_rooms, container, false)
        adapter = RoomAdapter(emptyList())
        root.findViewById<RecyclerView>(R.id.rv_rooms).also { rv ->
            rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            rv.adapter = adapter
            // إخفاء أشرطة التمرير وتأثير التمرير الزائد في قائمة الغرف
            rv.isVerticalScrollBarEnabled = false
            rv.isHorizontalScrollBarEnabled = false
            rv.overScrollMode = View.OVER_SCROLL_NEVER
        }

        root.findViewById<EditText>(R.id.et_search).addTextChangedListener(
            RoomSearchListener(this)
        )
        root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            // The literal exceeds Int range and is a Long; toInt keeps the same 32 ARGB bits as a
            // negative Int.
            setColorSchemeColors(0xFFC0c0FF.toInt())
            // Inside apply, this refers to the SwipeRefreshLayout, not the fragment.
            setOnRefreshListener(HomeRefreshListener(this))
        }
        root.findViewById<android.widget.Button>(R.id.btn_create_room).setOnClickListener {
            showCreateRoomDialog()
        }
        root.findViewById<FloatingActionButton>(R.id.fab_daily_task).setOnClickListener { showDailyTasksDialog() }
        root.findViewById<android.widget.Button>(R.id.btn_mic_up_room).setOnClickListener { showUpMic() }
        setupHeaderClicks(root)
        setupRoomAddressBar(root)
        return root
    }

    /**
     * Order matters here. If attachLiveDataListener ran while liveDataMgr was still null, it would
     * set isListenerAttached without registering anything, and onResume would then skip attaching.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userSearchDoneQueryHandler.attach(this)
        // The runnable is only created here; onResume schedules it.
        autoRefreshRunnable = AutoRefreshRunnable(refreshHandler, ::loadLiveRooms, AUTO_REFRESH_INTERVAL_MS)
        liveDataMgr = LiveDataManager.getInstance(requireContext())
        loadLiveRooms()
        attachLiveDataListener()
    }

    override fun onResume() {
        super.onResume()
        // Redraws from whatever liveDataMgr currently holds, or from an empty list when the
        // manager is null, before any new load returns.
        rebuildRooms(liveDataMgr?.getLiveRooms() ?: emptyList(), allRoomIds, adapter)
        if (!isListenerAttached) {
            attachLiveDataListener()
        }
        // Each run of the runnable reposts itself, and onPause removes it, so automatic reloads
        // happen only between resume and pause.
        autoRefreshRunnable?.let { refreshHandler.postDelayed(it, AUTO_REFRESH_INTERVAL_MS) }
    }

    override fun onPause() {
        super.onPause()
        autoRefreshRunnable?.let { refreshHandler.removeCallbacks(it) }
    }

    /**
     * Teardown happens before super. It detaches the live listener, stops the timer and stops the
     * realtime registration, because their callbacks reach the adapter and the view it feeds.
     */
    override fun onDestroyView() {
        detachLiveDataListener()
        autoRefreshRunnable?.let { refreshHandler.removeCallbacks(it) }
        // Dropping the runnable means a later view gets a fresh one from onViewCreated.
        autoRefreshRunnable = null
        userSearchDoneQueryHandler.detach()
        super.onDestroyView()
    }

    // ─────────────────────────────────────────────────────────────────────
    // تحميل الغرف الحية — العدد حسب حجم الشاشة
    // ─────────────────────────────────────────────────────────────────────
    private fun loadLiveRooms() {
        val fragment = this
        // The query limit depends on the smallest screen width: 15 by default, 20 from 600dp and
        // 25 from 720dp, so a 640dp device gets 20. requireContext throws if the fragment is not
        // attached.
        var maxRooms = 15
        requireContext().let { safeCtx ->
            val sw = safeCtx.resources.configuration.smallestScreenWidthDp
            when {
                sw >= 720 -> maxRooms = 25
                sw >= 600 -> maxRooms = 20
            }
        }

        // Success and failure each get their own fresh RefreshListener, which calls back into this
        // fragment's loadLiveRooms.
        db.getReference("liveRooms").limitToFirst(maxRooms.toLong()).get()
            .addOnSuccessListener(
                LiveRoomsLoader(fragment, refreshListener = RefreshListener(), maxRooms = maxRooms)
            )
            .addOnFailureListener(
                FailureRefreshListener(refreshListener = RefreshListener(), fragment = fragment)
            )
    }

    // ─────────────────────────────────────────────────────────────────────
    // LiveDataListener — استقبال تحديثات الغرف الحية فوراً
    // ─────────────────────────────────────────────────────────────────────
    private fun attachLiveDataListener() {
        // detachLiveDataListener removes whatever instance this field holds. The field must
        // therefore not be replaced while a listener is registered, or the old one would stay
        // attached.
        if (isListenerAttached) return
        liveDataListener = LiveDataListener(::rebuildRooms, adapter, allRoomIds)
        liveDataMgr?.addListener(liveDataListener)
        // This flag is set even when liveDataMgr is null, in which case nothing was registered.
        isListenerAttached = true
    }

    private fun detachLiveDataListener() {
        // The early return also keeps removeListener from reading the lateinit field before the
        // first attach, which would throw.
        if (!isListenerAttached) return
        liveDataMgr?.removeListener(liveDataListener)
        isListenerAttached = false
    }

    // يُنشأ عند كل ربط باستخدام adapter الحالي
    private lateinit var liveDataListener: LiveDataListener

    /**
     * Both lookups tolerate absent views. Each click builds a new RoomAddressJoiner around the
     * address field, and the editor action listener receives the join button, which may be null.
     */
    private fun setupRoomAddressBar(root: View) {
        val etAddress = root.findViewById<android.widget.EditText>(R.id.et_room_address)
        val btnJoin = root.findViewById<android.widget.Button>(R.id.btn_join_by_id)
        btnJoin?.setOnClickListener { RoomAddressJoiner(etAddress).onJoinClicked() }
        // دعم Enter في حقل الإدخال
        etAddress?.setOnEditorActionListener(RoomEditorActionListener(btnJoin))
    }

    // ─────────────────────────────────────────────────────────────────────
    // نقر على اليوم/الكوينز/المستوى
    // ─────────────────────────────────────────────────────────────────────
    private fun setupHeaderClicks(root: View) {
        // One listener instance is shared by all three header views, and any of those views may be
        // missing from the layout.
        val clickListener = HeaderClickListener(requireContext())
        root.findViewById<LinearLayout>(R.id.layout_day_click)?.setOnClickListener(clickListener)

        root.findViewById<LinearLayout>(R.id.layout_coins_click)?.setOnClickListener(clickListener)

        root.findViewById<TextView>(R.id.tv_pg_level)?.setOnClickListener(clickListener)
    }

    /**
     * Builds the reward dialog in code and shows it at once with the default card colours. It then
     * fetches users/uid/dailyCheckIn and lets DailyTasksSnapshotHandler recolour the cards and arm
     * the claim button. It returns silently when RvDb.currentUid is null.
     */
    private fun showDailyTasksDialog() {
        val uid = RvDb.currentUid ?: return
        val ctx = requireContext()

        val layout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        val tvTitle = android.widget.TextView(ctx).apply {
            this.text = "📅 المكافآت اليومية"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        layout.addView(tvTitle)

        val scrollCard = android.widget.HorizontalScrollView(ctx).apply {
            this.isHorizontalScrollBarEnabled = false
        }
        val daysLayout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
        }

        val dayCards = ArrayList<android.widget.LinearLayout>()
        // Day i+1 displays rewards[i]. The snapshot handler pays rewards[nextStreak-1] from this
        // same list, so day 4 shows and pays 500.
        val rewards = listOf(100L, 200L, 300L, 500L, 1000L, 2000L, 5000L)

        for (i in 0 until 7) {
            val dayCard = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(8, 8, 8, 8)
                layoutParams = android.widget.LinearLayout.LayoutParams(100, 120).apply {
                    setMargins(8, 0, 8, 0)
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.parseColor("#2A2A3D"))
                    cornerRadius = 20f
                }
            }
            val tvDay = android.widget.TextView(ctx).apply {
                this.text = "اليوم ${i+1}"
                setTextColor(Color.WHITE)
                textSize = 10f
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            val tvReward = android.widget.TextView(ctx).apply {
                this.text = "${rewards[i]} 🪙"
                setTextColor(Color.parseColor("#FFD54F"))
                textSize = 11f
            }
            dayCard.addView(tvDay)
            dayCard.addView(tvReward)
            dayCards.add(dayCard)
            daysLayout.addView(dayCard)
        }

        scrollCard.addView(daysLayout)
        layout.addView(scrollCard)

        val btnClaim = android.widget.Button(ctx).apply {
            this.text = "استلام مكافأة اليوم 🪙"
            setTextColor(Color.WHITE)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#4CAF50"))
                cornerRadius = 30f
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 32, 0, 0)
            }
        }
        layout.addView(btnClaim)

        // The dialog is created before the fetch because the handler chain receives it and
        // dismisses it after a successful claim.
        val dialog = android.app.AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(layout)
            .setNegativeButton("إغلاق", null)
            .create()

        dialog.show()

        // جلب بيانات المكافأة اليومية
        db.getReference("users").child(uid).child("dailyCheckIn").get().addOnSuccessListener(
            DailyTasksSnapshotHandler(dayCards, btnClaim, rewards, db, ctx, uid, dialog)
        )
    }

    /**
     * Calls connect on liveDataMgr, or does nothing when it is null. It then sends the user to the
     * home screen with a new-task intent and starts the voice service using requireContext.
     */
    private fun showUpMic() {
        // ① الاتصال بمدير البيانات الحية ثم الانتقال إلى الشاشة الرئيسية
        liveDataMgr?.connect()

        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)

        // ② تشغيل خدمة البث الصوتي في الخلفية
        ValmerixVoiceService.startService(requireContext(), null, "كسب", "#4CAF50")
    }

    /**
     * Maps over ROOM_ID_CHARS only to get its length. Each position becomes a random character
     * from that same string, so the ID is as long as ROOM_ID_CHARS and characters may repeat.
     */
    private fun generateRoomId(): String = ROOM_ID_CHARS
        .map { ROOM_ID_CHARS[kotlin.random.Random.nextInt(ROOM_ID_CHARS.length)] }
        .joinToString("")

    /**
     * Inflates the creation form and asynchronously prefills the name from roomNameCounter. It
     * lets the user pick a cover through the shared launcher, and on confirm it validates the
     * input and passes a fresh random ID to RoomCreator.create.
     */
    private fun showCreateRoomDialog() {
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_live_room, null)
        val etName       = layout.findViewById<EditText>(R.id.et_room_name)
        val ivBg         = layout.findViewById<android.widget.ImageView>(R.id.iv_room_cover_preview)
        val layoutUpload = layout.findViewById<View>(R.id.layout_upload_hint)
        val rgType       = layout.findViewById<RadioGroup>(R.id.rg_room_type)

        // توليد الاسم الافتراضي من عداد أسماء الغرف
        db.getReference("roomNameCounter").get().addOnSuccessListener(
            RoomNameSuggester(etName)
        )

        // رفع خلفية مخصصة — يدعم جميع الصور بما فيها GIF
        var selectedBgUri: Uri? = null
        // These locals are captured by the picker callback, the remove button and the create
        // button. Create therefore sees the latest pick or removal.
        var isGifSelected = false

        val pickImage = pickBgLauncher
        // Setting this replaces the callback of any earlier dialog, so only the most recently
        // opened dialog receives picked images.
        onBgPicked = onPicked@{ result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                selectedBgUri = result.data?.data
                layoutUpload?.visibility = View.GONE

                // تحديد نوع الملف
                val mime = requireContext().contentResolver.getType(selectedBgUri ?: return@onPicked) ?: ""
                // The content resolver's type chooses the loader: a MIME type containing gif goes
                // to Glide as an animated GIF, and anything else goes to Coil.
                isGifSelected = mime.contains("gif")

                if (isGifSelected) {
                    Glide.with(ivBg)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(selectedBgUri ?: return@onPicked)
                        .into(ivBg)
                } else {
                    ivBg.load(selectedBgUri) { crossfade(true) }
                }

                // إظهار زر إزالة الصورة
                val btnRemove = layout.findViewById<Button>(R.id.btn_remove_img)
                // The button is looked up again on each pick and its click listener replaced, so
                // repeated picks do not stack handlers. Removal resets both locals, so create then
                // passes a null URI and false.
                btnRemove?.visibility = View.VISIBLE
                btnRemove?.setOnClickListener {
                    selectedBgUri = null
                    isGifSelected = false
                    // The cast resolves the load overload for a null argument.
                    ivBg.load(null as String?) { crossfade(true) }
                    layoutUpload?.visibility = View.VISIBLE
                    btnRemove.visibility = View.GONE
                }
            }
        }

        ivBg.setOnClickListener {
            pickImage.launch(Intent(Intent.ACTION_PICK).apply {
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            })
        }
        layoutUpload?.setOnClickListener {
            pickImage.launch(Intent(Intent.ACTION_PICK).apply {
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            })
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("إنشاء غرفة جديدة")
            .setView(layout)
            .setPositiveButton("إنشاء") { _, _ ->
                val roomName  = etName.text.toString().trim()
                // A missing radio group counts as a public room.
                val isPrivate = rgType?.checkedRadioButtonId == R.id.rb_private_room
                val password  = layout.findViewById<EditText>(R.id.et_room_password)?.text?.toString()?.trim()

                if (roomName.isEmpty()) {
                    Toast.makeText(requireContext(), "أدخل اسم الغرفة", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // For example, a private room with password abc is rejected for having only three
                // characters. Public rooms never check the password.
                if (isPrivate && (password == null || password.length < 4)) {
                    Toast.makeText(requireContext(), "كلمة المرور 4 أحرف على الأقل", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // The name, privacy flag, password, cover URI and GIF flag go to
                // RoomCreator.create, and both trailing lists are passed empty.
                val roomId = generateRoomId()
                RoomCreator.create(
                    requireContext(), roomId, roomName, isPrivate,
                    password, selectedBgUri, isGifSelected,
                    emptyList(), emptyList()
                )
            }
            .setNegativeButton("إلغاء", null).create()

        // A transparent window lets the inflated layout's own background show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * An inner class, so onRefresh reaches this fragment's loadLiveRooms. It is handed to
     * LiveRoomsLoader and FailureRefreshListener.
     */
    private inner class RefreshListener {
        fun onRefresh() { loadLiveRooms() }
    }

    /**
     * A self-rescheduling loop that repeats until removeCallbacks is called with this same
     * instance. The bound loadLiveRooms reference still holds the fragment.
     */
    private class AutoRefreshRunnable(
        private val refreshHandler: Handler,
        private val loadLiveRooms: () -> Unit,
        private val AUTO_REFRESH_INTERVAL_MS: Long
    ) : Runnable {
        override fun run() {
            loadLiveRooms()
            // The load is asynchronous, so the interval runs from one request to the next rather
            // than from the completion of each load.
            refreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
        }
    }

    /**
     * Keeps the registration of a realtime rooms listener. Each attach creates a new
     * RvDatabaseAdapter, and detach stops the registration.
     */
    private class UserSearchDoneQueryHandler {

        internal var pendingRef: ListenerRegistration? = null

        fun attach(host: RoomsFragment) {
            val realtimeAdapter = RvDatabaseAdapter(RvDb.db)
            pendingRef = realtimeAdapter.listenToRoomsRealtime { roomsList ->
                if (realtimeAdapter.getLastKnownCount() == roomsList.size) return@listenToRoomsRealtime
                try {
                    // Exceptions from the rebuild are swallowed, and the listener stays
                    // registered.
                    RoomsFragment.rebuildRooms(roomsList, host.allRoomIds, host.adapter)
                } catch (_: Exception) {}
            }
        }

        fun detach() {
            // Clearing pendingRef makes a second detach do nothing.
            pendingRef?.stop()
            pendingRef = null
        }
    }

    // أساس معالجات المعاملات التي تخصم مبلغاً محدداً
    abstract class AmountTransactionHandler(protected val amount: Long) : Transaction.Handler
}
