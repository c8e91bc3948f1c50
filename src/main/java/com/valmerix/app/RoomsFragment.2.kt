/*
 * Builds the rooms screen: a live room list with a room/user search, a balance bar with a winners
 * ticker, and a dialog for a seven-day check-in reward. A database listener attached in onStart
 * fills roomsList, which filterRooms narrows into the adapter; fetchOwnerNames then swaps owner
 * ids for names and filters again. Typing is debounced on the main thread, and one RecyclerView
 * switches between the room and user adapters by search mode. A user search sends four lookups
 * that share one counter and result set, and finishUserFetch loads the matched profiles once the
 * last reply arrives. Listeners are removed in onStop and onDestroyView so they do not outlive the
 * views they update.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.Transaction
import com.valmerix.rvdb.ValueEventListener

import java.util.concurrent.atomic.AtomicInteger

/**
 * Screen fragment whose views are bound in onCreateView; every lateinit view field is used only
 * after that call.
 */
class RoomsFragment : Fragment() {

    companion object {
        /**
         * Pairs each Arabic UI string this class passes to L10n.t with its English text; the block
         * runs once, when the companion object is first initialized.
         */
        init {
            L10n.register(
                mapOf(
                    "الرومات الرائجة" to "Trending rooms",
                    "الرومات التي أتابعها" to "Following rooms",
                    "تم فتح المهام" to "Tasks opened",
                    "تم فتح العجلة" to "Wheel opened",
                    "فشل فحص الروم" to "Failed to check room",
                    "اكتب معرّف أو اسم المستخدم" to "Type a user ID or name",
                    "اكتب اسم أو معرّف الروم" to "Type a room name or ID",
                    "لا يوجد روم مطابق" to "No matching room",
                    "لا يوجد مستخدم مطابق" to "No matching user",
                    "لا توجد نتائج" to "No results",
                    "اكتب اسم الروم الأول" to "Type a room name first",
                    "➕ إنشاء غرفة جديدة" to "➕ Create new room",
                    "إنشاء" to "Create",
                    "إلغاء" to "Cancel"
                )
            )
        }

        // Counts down one finished user-search lookup; the last one loads the matched users.
        fun runUserSearchDoneQuery(pending: AtomicInteger, fragment: RoomsFragment, found: LinkedHashSet<String>) {
            // Only the caller whose decrement reaches exactly zero calls finishUserFetch, so it
            // runs once per counter even when callbacks race.
            if (pending.decrementAndGet() == 0) fragment.finishUserFetch(found)
        }
    }

    // ---------------- Rooms data/UI ----------------
    private lateinit var roomsRecycler: RecyclerView
    /**
     * Always attached to the rooms list, but it shows the filtered subset that filterRooms last
     * passed in, not the whole list.
     */
    internal lateinit var adapter: RoomsAdapter
    /**
     * Unfiltered rooms from the latest snapshot; fetchOwnerNames may later replace each owner id
     * with a name.
     */
    internal val roomsList = ArrayList<RoomListItem>()

    /**
     * Kept so that loadRooms and onStop can detach the same listener instance they attached.
     */
    private var roomsListener: ValueEventListener? = null

    private lateinit var btnAddRoom: ImageButton
    private lateinit var tvTrending: TextView
    private lateinit var tvFollowing: TextView
    private lateinit var btnTasks: Button   // ⬅️ زر المهام
    private lateinit var btnWheel: Button   // ⬅️ زر العجلة

    // ---------------- Lucky Gift bottom bar ----------------
    private var poolListener: ValueEventListener? = null
    /**
     * Set only when a session uid exists, so it can stay null.
     */
    private var coinsListener: ValueEventListener? = null
    /**
     * Nullable because it is bound in setupLuckyBar, and the listener callbacks use safe calls on
     * it.
     */
    private var tvMyBalance: TextView? = null
    private var tvPotBalance: TextView? = null

    // Scrolling winners ticker
    private var winTicker: LuckyWinTicker? = null

    // ---------------- User Search Mode ----------------
    private enum class SearchMode { USER, ROOM }

    /**
     * Starts in ROOM mode; onCreateView also calls setMode(ROOM) to apply the matching tab
     * styling.
     */
    private var searchMode: SearchMode = SearchMode.ROOM

    private lateinit var etSearch: EditText
    private lateinit var btnTabUsers: TextView
    private lateinit var btnTabRooms: TextView
    private lateinit var btnSearchEnter: Button
    private lateinit var tvEmptyState: TextView
    internal lateinit var usersAdapter: UserSearchAdapter
    /**
     * Current user results; updated only by the user search paths and by setMode.
     */
    internal val usersList = ArrayList<UserSearchItem>()

    /**
     * Bound to the main looper, so debounced searches run on the UI thread and can touch views
     * directly.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a search is scheduled until its delayed block starts running.
     */
    private var searchPending = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Every view lookup below must happen before setupLuckyBar and setMode, which use these
        // fields.
        val view = inflater.inflate(R.layout.fragment_rooms, container, false)

        btnAddRoom = view.findViewById(R.id.btnAddRoom)
        tvTrending = view.findViewById(R.id.tvTrending)
        tvFollowing = view.findViewById(R.id.tvFollowing)
        btnTasks = view.findViewById(R.id.btnTasks)   // ⬅️ تأكد من وجود الزر في XML بالـ id: btnTasks
        btnWheel = view.findViewById(R.id.btnWheel)
        etSearch = view.findViewById(R.id.etSearch)
        btnTabUsers = view.findViewById(R.id.btnTabUsers)
        btnTabRooms = view.findViewById(R.id.btnTabRooms)
        btnSearchEnter = view.findViewById(R.id.btnSearchEnter)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)

        roomsRecycler = view.findViewById(R.id.roomsRecycler)
        roomsRecycler.layoutManager = LinearLayoutManager(requireContext())

        // A tap on a room opens it by roomId, whatever text the item currently shows.
        adapter = RoomsAdapter(roomsList) { room ->
            RoomManager.openRoom(requireContext(), room.roomId)
        }

        // Built now but only attached to the RecyclerView while USER mode is active.
        usersAdapter = UserSearchAdapter(usersList) { u ->
            openUserProfile(u)
        }
        roomsRecycler.adapter = adapter

        // ✅ Lucky bar
        setupLuckyBar(view)

        btnAddRoom.setOnClickListener {
            // With no signed-in user the tap does nothing.
            val uid = RvAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            // Reads the user's roomId entry before deciding what to do; both outcomes go to the
            // handlers below.
            RvDatabase.getInstance().getReference("users")
                .child(uid)
                .child("roomId")
                .get()
                .addOnSuccessListener(CreateRoomCheckHandler(RvDatabase.getInstance(), this, uid))
                .addOnFailureListener(RoomCheckErrorHandler(this))
        }

        tvTrending.setOnClickListener {
            Toast.makeText(requireContext(), L10n.t("الرومات الرائجة"), Toast.LENGTH_SHORT).show()
        }
        tvFollowing.setOnClickListener {
            Toast.makeText(requireContext(), L10n.t("الرومات التي أتابعها"), Toast.LENGTH_SHORT).show()
        }

        // ✅ زر المهام يفتح قائمة داخلية
        btnTasks.setOnClickListener {
            showDailyTasksDialog()
        }

        // The wheel is a separate activity, while tasks open as a dialog inside this fragment.
        btnWheel.setOnClickListener {
            startActivity(Intent(requireContext(), DailyWheelActivity::class.java))
        }

        // ✅ Search tabs
        btnTabUsers.setOnClickListener { setMode(SearchMode.USER) }
        btnTabRooms.setOnClickListener { setMode(SearchMode.ROOM) }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit restarts the 250 ms debounce, so only the last text in a burst is
                // searched.
                debounceSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Returning true consumes every editor action, not just the search action, and runs the
        // search immediately.
        etSearch.setOnEditorActionListener { _, _, _ ->
            performSearchEnter()
            true
        }

        btnSearchEnter.setOnClickListener { performSearchEnter() }

        // Applies the default mode only after every view and listener above is ready.
        setMode(SearchMode.ROOM)
        return view
    }

    private fun setMode(mode: SearchMode) {
        searchMode = mode
        // Drops any search still scheduled for the previous mode so it cannot run against the new
        // one.
        searchHandler.removeCallbacksAndMessages(null)

        if (mode == SearchMode.USER) {
            btnTabUsers.setBackgroundResource(R.drawable.bg_seg_active)
            btnTabUsers.setTextColor(Color.WHITE)
            btnTabRooms.setBackgroundResource(R.drawable.bg_seg_inactive)
            btnTabRooms.setTextColor(Color.parseColor("#94A3B8"))

            etSearch.hint = L10n.t("اكتب معرّف أو اسم المستخدم")
            // Both modes share one RecyclerView; only its adapter is swapped.
            roomsRecycler.adapter = usersAdapter
            usersList.clear()
            usersAdapter.updateData(usersList)

            // Re-runs the search with the text already in the field, so switching tabs does not
            // require typing again.
            runUserSearch(etSearch.text.toString().trim())
        } else {
            btnTabRooms.setBackgroundResource(R.drawable.bg_seg_active)
            btnTabRooms.setTextColor(Color.WHITE)
            btnTabUsers.setBackgroundResource(R.drawable.bg_seg_inactive)
            btnTabUsers.setTextColor(Color.parseColor("#94A3B8"))

            etSearch.hint = L10n.t("اكتب اسم أو معرّف الروم")
            roomsRecycler.adapter = adapter
            // Room mode filters the local list only; no network request is made here.
            updateRoomList(etSearch.text.toString().trim())
        }
    }

    private fun updateRoomList(query: String) {
        filterRooms(query)
        updateEmptyState()
    }

    /**
     * For example, typing "a" then "ab" within 250 ms: the "a" task is cancelled and only "ab"
     * runs. Unlike setMode, the raw text is passed through without trimming.
     */
    private fun debounceSearch(raw: String) {
        searchHandler.removeCallbacksAndMessages(null)
        searchPending = true
        searchHandler.postDelayed({
            searchPending = false
            when (searchMode) {
                SearchMode.USER -> runUserSearch(raw)
                SearchMode.ROOM -> filterRooms(raw)
            }
            updateEmptyState()
        }, 250)
    }

    /**
     * A blank query clears the results and returns without sending any database request.
     */
    private fun runUserSearch(query: String) {
        if (query.isBlank()) {
            usersList.clear()
            usersAdapter.updateData(usersList)
            updateEmptyState()
            return
        }

        // All four lookups add into this set, so a uid found several times is kept once, in the
        // order it was first added.
        val found = LinkedHashSet<String>()
        // Must equal the number of lookups sent below; each answer, success or failure, gets the
        // same counter.
        val pending = AtomicInteger(4)
        val root = RvDatabase.getInstance().reference

        // Once all four lookups have answered, load the matched users.
        root.child("users").child(query).get()
            .addOnSuccessListener(UserSearchExistsHandler(found, query, pending, this))
            .addOnFailureListener(UserSearchQueryErrorHandler(pending, this, found))

        // Lookup by displayId, starting at the query text and capped at 20 results.
        root.child("users").orderByChild("displayId").startAt(query).endAt("$query\uf8ff").limitToFirst(20)
            .get()
            .addOnSuccessListener(UserSearchChildrenHandler(found, pending, this))
            .addOnFailureListener(UserSearchFailedFirst(pending, this, found))

        // The same range lookup on the name field, also capped at 20.
        root.child("users").orderByChild("name").startAt(query).endAt("$query\uf8ff").limitToFirst(20)
            .get()
            .addOnSuccessListener(UserSearchChildrenFallbackHandler(found, pending, this))
            .addOnFailureListener(UserSearchFailedSecond(pending, this, found))

        // specialOwners/{id} holds {uid, expiry}: the owner's uid is taken while the claim lasts.
        root.child("specialOwners").orderByKey().startAt(query).endAt("$query\uf8ff").limitToFirst(20)
            .get()
            .addOnSuccessListener(UserSearchResultHandler(found, pending, this))
            .addOnFailureListener(UserSearchChildrenErrorHandler(pending, this, found))
    }

    internal fun finishUserFetch(uids: LinkedHashSet<String>) {
        // Replies arrive asynchronously, so they are ignored if the fragment is detached or the
        // user has switched back to room mode.
        if (!isAdded) return
        if (searchMode != SearchMode.USER) return

        // Only the first 40 uids, in insertion order, are fetched.
        val list = uids.toList().take(40)
        if (list.isEmpty()) {
            usersList.clear()
            usersAdapter.updateData(usersList)
            updateEmptyState()
            return
        }

        val out = ArrayList<UserSearchItem>()
        // One count per uid; each read's handler receives this counter and the shared output list.
        val pending = AtomicInteger(list.size)
        val root = RvDatabase.getInstance().reference

        for (uid in list) {
            root.child("users").child(uid).get()
                .addOnSuccessListener(FinishUserFetchHandler(uid, out, pending, this))
                .addOnFailureListener(FinishUserFetchErrorHandler(pending, this, out))
        }
    }

    /**
     * Opens the profile by uid; displayId is an optional second extra.
     */
    private fun openUserProfile(item: UserSearchItem) {
        val i = Intent(requireContext(), OtherProfileActivity::class.java)
        i.putExtra("otherUid", item.uid)
        // A blank displayId is left out of the intent rather than sent as an empty extra.
        if (item.displayId.isNotBlank()) i.putExtra("otherDisplayId", item.displayId)
        startActivity(i)
    }

    internal fun updateEmptyState() {
        if (!isAdded) return
        // The empty message depends on the trimmed text in the field, not on the query the last
        // search used.
        val q = etSearch.text.toString().trim()
        val hasData = when (searchMode) {
            // In user mode the message is hidden when there are results or the query is empty.
            SearchMode.USER -> usersList.isNotEmpty() || q.isEmpty()
            // In room mode the message shows only when rooms are loaded, the query is not empty
            // and the filtered adapter has no items. For example, 10 rooms, query "zz" and 0
            // matches shows it.
            SearchMode.ROOM -> roomsList.isEmpty() || q.isEmpty() || adapter.itemCount != 0
        }
        if (hasData) {
            tvEmptyState.visibility = View.GONE
        } else {
            tvEmptyState.visibility = View.VISIBLE
            tvEmptyState.text = L10n.t("لا توجد نتائج")
        }
    }

    private fun performSearchEnter() {
        // Cancels a pending debounced search so it cannot run after the user has submitted.
        searchHandler.removeCallbacksAndMessages(null)

        val q = etSearch.text.toString().trim()
        // An empty query shows the mode's prompt as a toast instead of searching.
        if (q.isEmpty()) {
            Toast.makeText(
                requireContext(),
                if (searchMode == SearchMode.ROOM) L10n.t("اكتب اسم أو معرّف الروم") else L10n.t("اكتب معرّف أو اسم المستخدم"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        when (searchMode) {
            SearchMode.ROOM -> enterRoomByQuery(q)
            SearchMode.USER -> enterUserByQuery(q)
        }
    }

    private fun enterRoomByQuery(q: String) {
        // Exact, case-insensitive id or displayId matches take priority over title or owner
        // matches.
        val byRoomId = roomsList.firstOrNull { it.roomId.equals(q, true) || it.displayId.equals(q, true) }
        val byTitle = roomsList.firstOrNull { it.title.equals(q, true) || it.owner.equals(q, true) }

        val target = byRoomId ?: byTitle
        if (target != null) {
            RoomManager.openRoom(requireContext(), target.roomId)
            return
        }

        // Only when nothing in the loaded list matches exactly is the id resolved through the
        // database.
        val root = RvDatabase.getInstance().reference
        RoomIdResolver.findRoomIdById(root, q) { foundRoomId ->
            if (foundRoomId != null) {
                RoomManager.openRoom(requireContext(), foundRoomId)
            } else {
                Toast.makeText(requireContext(), L10n.t("لا يوجد روم مطابق"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun enterUserByQuery(q: String) {
        // A single result that has a displayId is opened directly, without a new lookup.
        if (usersList.size == 1 && (usersList[0].displayId?.isNotEmpty() == true)) {
            openUserProfile(usersList[0])
            return
        }

        val root = RvDatabase.getInstance().reference
        // First tries the query as a displayId; if that finds nothing, the query is read as a key
        // under users.
        UserResolver.findUserByDisplayId(root, q) { foundUserSnap ->
            if (foundUserSnap != null && foundUserSnap.key != null) {
                // Uses the stored displayId, falling back to the snapshot key and then to the
                // query text.
                val foundDisplayId = foundUserSnap.child("displayId").value?.toString() ?: (foundUserSnap.key ?: q)
                val i = Intent(requireContext(), OtherProfileActivity::class.java)
                i.putExtra("otherUid", foundUserSnap.key)
                i.putExtra("otherDisplayId", foundDisplayId)
                startActivity(i)
            } else {
                root.child("users").child(q).get()
                    .addOnSuccessListener(EnterUserByQueryHandler(q, this))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The rooms listener lives only between onStart and onStop.
        loadRooms()
    }

    override fun onStop() {
        super.onStop()
        // Detaches from the same rooms reference that loadRooms attached to, then clears the
        // field.
        roomsListener?.let { listener ->
            RvDatabase.getInstance().getReference("rooms").removeEventListener(listener)
        }
        roomsListener = null
    }

    // ---------------- Lucky Gift bottom bar logic ----------------
    private fun setupLuckyBar(view: View) {
        tvMyBalance = view.findViewById(R.id.tvMyBalance)
        tvPotBalance = view.findViewById(R.id.tvPotBalance)

        val rdb = RvDatabase.getInstance()

        // Global lucky pool (pot)
        poolListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or non-numeric value is shown as 0.
                val v = (snapshot.value as? Number)?.toLong() ?: 0L
                // The "%,d" format groups digits using the default locale, for example 1234567
                // becomes 1,234,567.
                tvPotBalance?.text = "🎰 البركة: ${"%,d".format(v)}"
            }

            override fun onCancelled(error: DatabaseError) {}
        }.also {
            rdb.getReference("luckyGiftPool").child("balance").addValueEventListener(it)
        }

        // User coins balance
        val uid = AppSession.uid()
        // Without a session uid the coin listener is never attached and the balance text keeps its
        // layout value.
        if (!uid.isNullOrEmpty()) {
            coinsListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val coins = (snapshot.value as? Number)?.toLong() ?: 0L
                    tvMyBalance?.text = "💰 رصيدي: ${"%,d".format(coins)}"
                }

                override fun onCancelled(error: DatabaseError) {}
            }.also {
                rdb.getReference("users").child(uid).child("coins")
                    .addValueEventListener(it)
            }
        }

        // Scrolling winners — delegated to the reusable LuckyWinTicker
        winTicker = LuckyWinTicker().also {
            it.renderInto(
                requireActivity(),
                view.findViewById(R.id.llWinners),
                view.findViewById(R.id.hsvWinners)
            )
        }
    }

    /**
     * These listeners are tied to the view, unlike the rooms listener, which is tied to onStart
     * and onStop.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val rdb = RvDatabase.getInstance()

        poolListener?.let {
            rdb.getReference("luckyGiftPool").child("balance").removeEventListener(it)
        }
        poolListener = null

        coinsListener?.let { l ->
            val uid = AppSession.uid()
            if (uid != null) {
                rdb.getReference("users").child(uid).child("coins").removeEventListener(l)
            }
        }
        coinsListener = null

        winTicker?.detach()
        winTicker = null
    }

    private fun loadRooms() {
        val ref = RvDatabase.getInstance().getReference("rooms")

        // Removes any earlier listener first, so repeated onStart calls do not stack listeners.
        roomsListener?.let { ref.removeEventListener(it) }

        roomsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Results are collected into a temporary list and swapped in at the end, so
                // roomsList never holds a half-built snapshot.
                val tmp = ArrayList<RoomListItem>()
                val seen = HashSet<String>()

                for (roomSnap in snapshot.children) {
                    // The snapshot key comes first; the stored roomId child is used only when
                    // there is no key, and the room is skipped if neither exists.
                    val roomId = roomSnap.key ?: (roomSnap.child("roomId").value?.toString() ?: continue)

                    val title = roomSnap.child("title").value?.toString().orEmpty()
                    val owner = roomSnap.child("owner").value?.toString().orEmpty()
                    // A missing or non-numeric level defaults to 1.
                    val level = roomSnap.child("level").value?.toString()?.toIntOrNull() ?: 1
                    val imageUrl = roomSnap.child("image").value?.toString().orEmpty()

                    // ✅ حساب عدد الموجودين داخل الروم (members + mics)
                    val memberIds = HashSet<String>()
                    val membersSnap = roomSnap.child("members")
                    for (m in membersSnap.children) {
                        val uid = m.key ?: continue
                        memberIds.add(uid)
                    }
                    val micsSnap = roomSnap.child("mics")
                    for (mic in micsSnap.children) {
                        val uid = mic.child("userId").value?.toString().orEmpty()
                        if (uid.isNotBlank()) memberIds.add(uid)
                    }
                    val usersCount = memberIds.size.toLong()

                    // Rooms without a title or owner are dropped, and seen.add keeps only the
                    // first room with each id.
                    if (title.isNotBlank() && owner.isNotBlank() && seen.add(roomId)) {
                        tmp.add(
                            RoomListItem(
                                roomId = roomId,
                                title = title,
                                owner = owner,
                                level = level,
                                image = imageUrl,
                                displayId = RoomIdResolver.baseIdFromSnapshot(roomId, roomSnap.child("active")),
                                membersCount = usersCount
                            )
                        )
                    }
                }

                roomsList.clear()
                roomsList.addAll(tmp)
                // Shows the full list first; the filter is applied again below only in room mode.
                adapter.updateData(roomsList)

                // Starts async name lookups for the rows just loaded, so names fill in after the
                // ids are displayed.
                fetchOwnerNames()

                // Applies the current query again, so a live update does not undo what the user
                // has filtered.
                if (searchMode == SearchMode.ROOM) {
                    val q = etSearch.text.toString().trim()
                    filterRooms(q)
                    updateEmptyState()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled listener reports its error message and is not re-attached here.
                Toast.makeText(requireContext(), error.message, Toast.LENGTH_SHORT).show()
            }
        }

        ref.addValueEventListener(roomsListener!!)
    }

    private fun fetchOwnerNames() {
        // Nothing to resolve when no rooms are loaded.
        if (roomsList.isEmpty()) return

        // The map is local to this call and shared with every reply handler started below.
        val map = HashMap<String, String>()

        for (i in roomsList.indices) {
            val item = roomsList[i]
            val ownerId = item.owner
            if (ownerId.isEmpty()) continue

            // An owner already in the map reuses the stored value instead of a new read, and it
            // replaces the id only when the value is non-empty and differs from the id.
            if (map.containsKey(ownerId)) {
                val name = map[ownerId]
                if (!name.isNullOrEmpty() && name != ownerId) {
                    roomsList[i] = item.copy(owner = name)
                }
                continue
            }

            val userRef = RvDatabase.getInstance().getReference("users").child(ownerId)
            userRef.child("displayId").get().addOnSuccessListener { snap ->
                FetchOwnerNamesHandler(ownerId, map, this)(snap)
                // Each reply filters the list again, so resolved names become searchable as they
                // arrive.
                if (searchMode == SearchMode.ROOM) {
                    val q = etSearch.text.toString().trim()
                    filterRooms(q)
                    updateEmptyState()
                }
            }
        }
    }

    /**
     * Validates the title locally and passes the uid and title to RoomManager.createRoom.
     */
    fun showCreateRoomDialog(uid: String) {
        val input = EditText(requireContext()).apply {
            hint = "اسم الغرفة"
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_input)
            setPadding(10, 10, 10, 10)
        }

        // Reads the user's displayId in the background and stores it in the input's tag when it is
        // present; the dialog does not wait for it.
        RvDatabase.getInstance().getReference("users").child(uid).child("displayId").get()
            .addOnSuccessListener { snap ->
                val baseId = snap.value?.toString()
                if (!baseId.isNullOrEmpty()) input.tag = baseId
            }

        AlertDialog.Builder(requireContext())
            .setTitle(L10n.t("➕ إنشاء غرفة جديدة"))
            .setView(input)
            .setPositiveButton(L10n.t("إنشاء")) { _, _ ->
                val title = input.text.toString().trim()
                // An empty title only shows a toast and returns, so createRoom is not called.
                if (title.isEmpty()) {
                    Toast.makeText(requireContext(), L10n.t("اكتب اسم الروم الأول"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                RoomManager.createRoom(uid, title, requireContext())
            }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .show()
    }

    private fun filterRooms(query: String) {
        // An empty query shows every room; otherwise the match is a case-insensitive substring
        // match on title, owner, roomId or displayId.
        val filtered = if (query.isEmpty()) {
            roomsList
        } else {
            roomsList.filter { r ->
                r.title.contains(query, true) || r.owner.contains(query, true) || r.roomId.contains(query, true) || (r.displayId?.contains(query, true) == true)
            }
        }
        // Only the adapter receives the filtered list; roomsList stays complete.
        adapter.updateData(filtered)
    }

    // ============================================================
    // ✅ المهام اليومية: مكافأة الدخول المتتالي لمدة 7 أيام.
    // ============================================================
    // أساس معالجات المعاملات التي تخصم مبلغاً محدداً
    abstract class AmountTransactionHandler(protected val amount: Long) : Transaction.Handler

    /**
     * Builds the check-in dialog in code, shows it disabled, then enables it once the user's
     * dailyCheckIn record has loaded.
     */
    private fun showDailyTasksDialog() {
        // Returns silently when the fragment is detached or no user is signed in.
        val ctx = context ?: return
        val uid = com.valmerix.rvauth.RvAuth.getInstance().getCurrentUser()?.uid ?: return
        val db = com.valmerix.rvdb.RvDatabase.getInstance()

        // Reward for days 1 to 7, by index: day 1 is index 0, worth 300.
        val rewards = listOf(300L, 400L, 500L, 600L, 700L, 900L, 1000L)

        val rootLayout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(30, 30, 30, 30)
            setBackgroundColor(android.graphics.Color.parseColor("#1E1E2C"))
        }

        val title = android.widget.TextView(ctx).apply {
            text = "🎁 المهام اليومية (مكافأة الدخول المتتالي)"
            textSize = 16f
            setTextColor(android.graphics.Color.WHITE)
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 20)
        }
        rootLayout.addView(title)

        // Four columns, so days 1 to 4 fill the first row and days 5 to 7 the second.
        val gridLayout = android.widget.GridLayout(ctx).apply {
            columnCount = 4
            alignmentMode = android.widget.GridLayout.ALIGN_BOUNDS
        }

        val dayViews = mutableListOf<android.widget.LinearLayout>()

        for (i in 0 until 7) {
            val dayView = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(16, 16, 16, 16)
                gravity = android.view.Gravity.CENTER
                setBackgroundColor(android.graphics.Color.parseColor("#2A2A3D"))
            }

            val dayText = android.widget.TextView(ctx).apply {
                text = "اليوم ${i + 1}"
                textSize = 12f
                setTextColor(android.graphics.Color.WHITE)
                gravity = android.view.Gravity.CENTER
            }

            val rewardText = android.widget.TextView(ctx).apply {
                text = "🪙 ${rewards[i]}"
                textSize = 14f
                setTextColor(android.graphics.Color.YELLOW)
                setTypeface(null, android.graphics.Typeface.BOLD)
                gravity = android.view.Gravity.CENTER
            }

            dayView.addView(dayText)
            dayView.addView(rewardText)
            dayViews.add(dayView)

            val params = android.widget.GridLayout.LayoutParams().apply {
                // A width of 0 with weight 1 on the column spec makes the columns share the row
                // width equally.
                width = 0
                height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = android.widget.GridLayout.spec(i % 4, 1f)
                setMargins(8, 8, 8, 8)
            }
            gridLayout.addView(dayView, params)
        }
        rootLayout.addView(gridLayout)

        val btnCollect = android.widget.Button(ctx).apply {
            // Disabled until the check-in record loads and updateDayTiles sets the real state.
            text = "جاري التحميل..."
            isEnabled = false
            setBackgroundColor(android.graphics.Color.GRAY)
            setTextColor(android.graphics.Color.WHITE)
            setPadding(20, 20, 20, 20)
        }

        val btnParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 24 }

        rootLayout.addView(btnCollect, btnParams)

        // Created and shown before the load, so the grid is visible while the data is fetched.
        val alertDialog = android.app.AlertDialog.Builder(ctx)
            .setView(rootLayout)
            .setPositiveButton("إغلاق", null)
            .create()

        alertDialog.show()

        db.getReference("users").child(uid).child("dailyCheckIn").get()
            .addOnSuccessListener { snap ->
                // ✅ يلوّن الأيام المستلمة ويجهّز زر السحب.
                fun updateDayTiles(
                    currentDay: Int,
                    dayViews: List<android.widget.LinearLayout>,
                    btnCollect: android.widget.Button,
                    alertDialog: android.app.AlertDialog,
                    rewards: List<Long>
                ) {
                    // Resets each tile and then recolours it, so calling this again after a claim
                    // redraws the grid correctly.
                    val green = android.graphics.Color.parseColor("#4CAF50")
                    val gray = android.graphics.Color.parseColor("#2A2A3D")
                    val red = android.graphics.Color.parseColor("#EF4444")

                    // Seven or more claimed days turns the button into a disabled completion
                    // state.
                    val isClaimedAll = (currentDay >= 7)

                    for (i in 0 until 7) {
                        val dayPosition = i + 1
                        dayViews[i].setBackgroundColor(gray)
                        // Index 1 is the reward text, because each tile adds the day label first
                        // and the reward second.
                        val rewardTV = dayViews[i].getChildAt(1) as android.widget.TextView

                        // Tiles 1 to currentDay show as claimed; for example, currentDay 3 marks
                        // days 1 to 3 green.
                        if (dayPosition <= currentDay) {
                            dayViews[i].setBackgroundColor(green)
                            rewardTV.setTextColor(android.graphics.Color.WHITE)
                            // ✅ علامة صح خضراء صغيرة + بدون نص إضافي (نقي وصغير)
                            rewardTV.text = "✅ ${rewards[i]}"
                        } else {
                            rewardTV.text = "🪙 ${rewards[i]}"
                        }
                    }

                    if (isClaimedAll) {
                        btnCollect.text = "مكتمل"
                        btnCollect.isEnabled = false
                        btnCollect.setBackgroundColor(gray)
                    } else {
                        btnCollect.text = "سحب"
                        btnCollect.isEnabled = true
                        btnCollect.setBackgroundColor(red)

                        btnCollect.setOnClickListener {
                            // Disabled at once so repeated taps cannot start a second claim while
                            // this one is in progress.
                            btnCollect.isEnabled = false
                            btnCollect.text = "جاري الاستلام..."

                            // The claim is for the day after the last claimed one; for example,
                            // currentDay 2 claims day 3, worth 500.
                            val nextDay = currentDay + 1

                            // ✅ يقرأ قيمة جائزة يوم معين بشكل آمن.
                            fun rewardForDay(day: Int): Long {
                                // Inside the table day 3 gives index 2, which is 500; outside it,
                                // day 8 gives 300 + 100 × 7 = 1000.
                                val idx = day - 1
                                return when {
                                    idx in rewards.indices -> rewards[idx]
                                    else -> 300L + 100L * (day - 1).toLong()
                                }
                            }

                            // ✅ يمنح الجائزة ويحدّث الحالة اليومية + يعيد رسم الواجهة.
                            fun finishClaim(updatesCoins: Map<String, kotlin.Any>) {
                                val reward = rewardForDay(nextDay)
                                // Writes the check-in state first; the coin update is sent only
                                // after this write completes.
                                db.getReference("users").child(uid).child("dailyCheckIn").updateChildren(
                                    mapOf(
                                        // The 7-day round is complete only after day 7; a new day then starts it again.
                                        "completed" to (nextDay >= 7),
                                        "currentDay" to nextDay,
                                        "lastCheckInDay" to AppSession.dayKey(),
                                        "msg" to "تم استلام ${reward} كوينز 💚"
                                    )
                                ).addOnCompleteListener {
                                    db.getReference("users").child(uid)
                                        .updateChildren(updatesCoins)
                                        .addOnCompleteListener {
                                            // Redraws the tiles with the new day, which also sets
                                            // up the button for that day.
                                            updateDayTiles(nextDay, dayViews, btnCollect, alertDialog, rewards)
                                            android.widget.Toast.makeText(
                                                ctx,
                                                "كفو! تم إضافة ${reward} كوينز لرصيدك",
                                                android.widget.Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                }
                            }

                            // اقرأ lastCheckInDay قبل الاستلام لمنع الاستلام المكرر.
                            db.getReference("users").child(uid).child("dailyCheckIn")
                                .get()
                                .addOnSuccessListener { dailySnap ->
                                    val alreadyClaimedToday = dailySnap.child("lastCheckInDay").getValue(String::class.java).orEmpty() == AppSession.dayKey()

                                    // Tiles do not check lastCheckInDay, so the button can be
                                    // enabled when opened; this fresh read is what stops a second
                                    // claim on the same day key.
                                    if (alreadyClaimedToday) {
                                        // تم استلام يوم اليوم — امنع الإعادة.
                                        alertDialog.dismiss()
                                        android.widget.Toast.makeText(ctx, "🙌 تمت مكافأة اليوم من قبل! درت", android.widget.Toast.LENGTH_SHORT).show()
                                        return@addOnSuccessListener
                                    }

                                    // The reward is added on the server, so a coin change in between is kept.
                                    finishClaim(mapOf("coins" to com.valmerix.rvdb.ServerValue.increment(rewardForDay(nextDay))))
                                }
                        }
                    }
                }

                // The day key for today from AppSession; it is compared as a string with the
                // stored lastCheckInDay.
                val today = AppSession.dayKey()
                val completed = snap.child("completed").getValue(Boolean::class.java) ?: false
                val currentDay = snap.child("currentDay").getValue(Int::class.java) ?: 0
                val lastCheckInDay = snap.child("lastCheckInDay").getValue(String::class.java).orEmpty()

                // A completed round is reset to day 0 once the stored day key differs from today;
                // on the day it was completed, the full grid still shows.
                if (lastCheckInDay != today && completed) {
                    db.getReference("users").child(uid).child("dailyCheckIn").updateChildren(
                        mapOf("currentDay" to 0, "completed" to false)
                    )
                    updateDayTiles(0, dayViews, btnCollect, alertDialog, rewards)
                } else {
                    // Otherwise the stored progress is shown as it is, defaulting to 0 when the
                    // record is missing.
                    updateDayTiles(currentDay, dayViews, btnCollect, alertDialog, rewards)
                }
            }
    }
}
