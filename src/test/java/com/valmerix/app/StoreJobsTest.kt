/*
 * Exercises the store tab, gifting, activation, CP requests and the ads market against the shared
 * test server. Each test seeds catalog entries and a user's coins through TestServer, opens
 * MainActivity with Robolectric's buildActivity, switches to the store tab and taps the buttons of
 * bound RecyclerView cards and their confirmation dialogs. Results are checked both as toasts and
 * as values written to the server tree. Cards exist only after a forced 720x1280 measure and
 * layout, because the RecyclerView binds only laid-out positions. The `id` prefix keeps seeded
 * keys and rooms apart on the shared tree, and the @After sign-out leaves no session.
 */
package com.valmerix.app

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmerix.app.TestServer.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Store, items and the ads market from the program's start against the stand-in. */
@RunWith(ServerTestRunner::class)
class StoreJobsTest {
    private val id = "s" + System.nanoTime()
    /**
     * One week in milliseconds: 604,800,000.
     */
    private val week = 7L * 24 * 3600 * 1000

    @After fun signOut() = TestServer.signOut()

    /**
     * Groups digits with the default locale, e.g. 123456 becomes "123,456" under a US locale, to
     * match the coins label.
     */
    private fun fmt(n: Long) = String.format("%,d", n)

    /** A user with [coins], signed in; returns uid. */
    private fun user(coins: Long): String {
        // signUp leaves this user signed in, so the store opened next shows these coins.
        val u = TestServer.signUp()
        TestServer.put("users/${u.uid}/coins", coins)
        return u.uid
    }

    /** MainActivity as Android starts it, then the store tab tapped. */
    private fun openStore(): StoreFragment {
        // setup() runs the activity through create, start and resume; the rooms tab is the
        // fragment the test waits for before it switches tabs.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await(15_000) { main.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_rooms}") != null }
        // Setting selectedItemId goes through the navigation listener, as a tap would.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_store
        val store = main.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_store}") as StoreFragment
        await { !store.isHidden }
        return store
    }

    private fun tab(store: StoreFragment, cat: String) {
        // Assumes the tab strip's children follow the order of StoreRepository.categories; an
        // unknown key gives -1, and getChildAt(-1) yields null, so the click fails.
        val i = StoreRepository.categories.indexOfFirst { it.key == cat }
        store.requireView().findViewById<LinearLayout>(R.id.llStoreTabs).getChildAt(i).performClick()
    }

    /** The bound card of [itemId] in the store's grid. */
    private fun card(store: StoreFragment, cat: String, itemId: String): View {
        val rv = store.requireView().findViewById<RecyclerView>(R.id.storeRecycler)
        // The position is taken from StoreRepository, so it is correct only while the adapter
        // lists itemsFor(cat) in the same order.
        val pos = StoreRepository.itemsFor(cat).indexOfFirst { it.id == itemId }
        assertTrue("$itemId listed", pos >= 0)
        // Scrolling alone binds nothing under Robolectric; the explicit measure and layout make
        // the holder for pos exist so findViewHolderForAdapterPosition can return it.
        rv.scrollToPosition(pos)
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 1280)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun buyButton(store: StoreFragment, cat: String, itemId: String) =
        card(store, cat, itemId).findViewById<Button>(R.id.btnStoreItemBuy)

    /**
     * Matches a substring of the latest toast, so an earlier toast with the same text also passes;
     * tests call ShadowToast.reset() when they expect a repeat.
     */
    private fun awaitToast(text: String, timeoutMs: Long = 10_000) =
        await(timeoutMs) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first, parent before children; returns the first view of cls, e.g. the EditText inside
     * a dialog.
     */
    private fun <T : View> first(v: View, cls: Class<T>): T? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) first(v.getChildAt(i), cls)?.let { return it }
        return null
    }

    /**
     * The tree returns numbers as Long or Double, hence the cast through Number.
     */
    private fun coins(uid: String) = (TestServer.get("users/$uid/coins") as Number).toLong()

    @Test fun browseEveryCategoryWithMyCoinsAndTheAdminsItems() {
        TestServer.put("specialIds/${id}A", mapOf("price" to 5000, "displayId" to "777"))
        TestServer.put("roomSpecialIds/${id}R", mapOf("price" to 6000, "displayId" to "R777"))
        TestServer.put("bubbles/${id}B", mapOf("name" to "Bubble $id", "price" to 100))
        user(123456)
        val store = openStore()
        val coins = store.requireView().findViewById<TextView>(R.id.tvStoreCoins)
        await(10_000) { coins.text.contains(fmt(123456)) }
        val rv = store.requireView().findViewById<RecyclerView>(R.id.storeRecycler)
        // Each pair names a category and an item expected in it; three of the items are the
        // entries seeded above.
        for ((cat, expected) in listOf("frames" to "frame_blue", "entry" to "entry_rocket", "bubbles" to "${id}B",
                "vip" to "vip_3", "specialId" to "${id}A", "roomSpecialId" to "${id}R", "cp" to "cp_love")) {
            tab(store, cat)
            // Waits until the item is in the repository and the adapter's count matches it, so the
            // positions card() computes line up with the grid.
            await(10_000) { StoreRepository.itemsFor(cat).any { it.id == expected } && rv.adapter!!.itemCount == StoreRepository.itemsFor(cat).size }
            val name = card(store, cat, expected).findViewById<TextView>(R.id.tvStoreItemName).text.toString()
            assertEquals(StoreRepository.itemById(expected)!!.name, name)
        }
    }

    @Test fun buyAFrameForAWeekThenActivateItAndAnother() {
        val me = user(100_000)
        val store = openStore()
        await(10_000) { store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(100_000)) }
        buyButton(store, "frames", "frame_blue").performClick()
        // Confirming without picking a period buys the first one, a week here: 100,000 falls to
        // 80,000 and the expiry is about a week ahead.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("تم الشراء:")
        assertEquals(80_000L, coins(me))
        val expiry = (TestServer.get("users/$me/store/frames/frame_blue") as Number).toLong()
        // The 60-second margin covers the time between the server writing the expiry and this
        // check.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - week) < 60_000)
        // my items: the card turns to "activate" once the owned listener sees it
        await(10_000) { buyButton(store, "frames", "frame_blue").text == "فعّل" }
        buyButton(store, "frames", "frame_blue").performClick()
        awaitToast("تم التفعيل:")
        // Activation copies the owned expiry under active.
        assertEquals(expiry, (TestServer.get("users/$me/active/frames/frame_blue") as Number).toLong())
        // The active item's button is disabled.
        await(10_000) { !buyButton(store, "frames", "frame_blue").isEnabled }
        // a second frame activated takes the first one's place
        TestServer.put("users/$me/store/frames/frame_red", System.currentTimeMillis() + week)
        await(10_000) { buyButton(store, "frames", "frame_red").text == "فعّل" }
        buyButton(store, "frames", "frame_red").performClick()
        await(10_000) { TestServer.get("users/$me/active/frames/frame_red") != null }
        // Only one frame stays active: activating red removes blue.
        assertNull(TestServer.get("users/$me/active/frames/frame_blue"))
    }

    @Test fun giftAnItemByDisplayIdThenTheFriendActivatesIt() {
        // The friend gets a displayId at sign-up; signing out first lets user() sign in as the
        // giver.
        val friend = TestServer.signUp("f$id@test.local")
        val friendDid = TestServer.get("users/${friend.uid}/displayId").toString()
        TestServer.signOut()
        val me = user(60_000)
        val store = openStore()
        await(10_000) { store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(60_000)) }
        tab(store, "bubbles")
        card(store, "bubbles", "bubble_love").findViewById<Button>(R.id.btnStoreItemGift).performClick()
        first(dialog().window!!.decorView, EditText::class.java)!!.setText(friendDid)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("وصلت الهدية لصديقك")
        // 60,000 falls to 10,000, so the gift costs 50,000.
        assertEquals(10_000L, coins(me))
        assertTrue((TestServer.get("users/${friend.uid}/store/bubbles/bubble_love") as Number).toLong() > System.currentTimeMillis())
        // A gift adds nothing to the giver's own store.
        assertNull(TestServer.get("users/$me/store"))
        TestServer.signOut()
        TestServer.signIn("f$id@test.local", "secret1")
        // A new MainActivity for the friend's session.
        val hisStore = openStore()
        tab(hisStore, "bubbles")
        await(10_000) { buyButton(hisStore, "bubbles", "bubble_love").text == "فعّل" }
        buyButton(hisStore, "bubbles", "bubble_love").performClick()
        await(10_000) { TestServer.get("users/${friend.uid}/active/bubbles/bubble_love") != null }
    }

    @Test fun aSpecialIdActivatedInTheStoreIsRecordedAsMine() {
        TestServer.put("specialIds/${id}A", mapOf("price" to 5000, "displayId" to "777"))
        // The balance equals the price, so the purchase leaves 0.
        val me = user(5000)
        val store = openStore()
        tab(store, "specialId")
        await(10_000) { StoreRepository.itemsFor("specialId").any { it.id == "${id}A" } }
        await(10_000) { store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(5000)) }
        buyButton(store, "specialId", "${id}A").performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await(10_000) { buyButton(store, "specialId", "${id}A").text == "فعّل" }
        buyButton(store, "specialId", "${id}A").performClick()
        // Activating a special ID records the owner's uid under specialOwners.
        await(10_000) { (TestServer.get("specialOwners/${id}A") as? Map<*, *>)?.get("uid") == me }
    }

    @Test fun aLoveCpRequestFromTheStoreTakesItsPriceAndSaysItWasSent() {
        val girl = TestServer.signUp("g$id@test.local")
        TestServer.put("users/${girl.uid}/gender", "female")
        val herDid = TestServer.get("users/${girl.uid}/displayId").toString()
        TestServer.signOut()
        val me = user(200_000)
        // Both genders are set before the request is sent.
        TestServer.put("users/$me/gender", "male")
        val store = openStore()
        tab(store, "cp")
        buyButton(store, "cp", "cp_love").performClick()
        first(dialog().window!!.decorView, EditText::class.java)!!.setText(herDid)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("💕 أرسلت طلب سي بي")
        // 200,000 falls to 120,000, so the request costs 80,000.
        assertEquals(120_000L, coins(me))
        // Exactly one request must exist for her, and its type is "love".
        assertEquals("love", ((TestServer.get("users/${girl.uid}/cpRequests") as Map<*, *>).values.single() as Map<*, *>)["type"])
    }

    @Test fun tooFewCoinsAndAnUnknownFriendAreRefusedWithNothingCharged() {
        val me = user(30_000)
        val store = openStore()
        await(10_000) { store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(30_000)) }
        // frame_gold costs 30,000 a week but 75,000 a month
        buyButton(store, "frames", "frame_gold").performClick()
        // Item 1 is the month period (75,000), more than the 30,000 held, so the screen refuses
        // before any write.
        shadowOf(dialog().listView).performItemClick(1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("ما يكفيك كوينز")
        // the balance seen by the screen is stale (the push is not handled yet): the server's transaction refuses it
        val fast = card(store, "frames", "frame_blue").findViewById<Button>(R.id.btnStoreItemFast)
        // Clears the earlier refusal so awaitToast can't pass on it.
        ShadowToast.reset()
        TestServer.put("users/$me/coins", 100)
        // put() doesn't run the main looper, so the screen still shows 30,000 and lets the tap
        // through to the server.
        assertTrue(store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(30_000)))
        fast.performClick()
        awaitToast("ما يكفيك كوينز")
        card(store, "frames", "frame_blue").findViewById<Button>(R.id.btnStoreItemGift).performClick()
        // A displayId that no user has.
        first(dialog().window!!.decorView, EditText::class.java)!!.setText("X$id")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("ما لقينا ها الإيدي")
        // Every refusal leaves the server's 100 coins and an empty store.
        assertEquals(100L, coins(me))
        assertNull(TestServer.get("users/$me/store"))
    }

    @Test fun aSpecialIdBoughtForMyRoomIsActivatedThereAndRemoved() {
        TestServer.put("roomSpecialIds/${id}R", mapOf("price" to 1000, "displayId" to "R$id"))
        val me = user(5000)
        // The user owns this room and points to it, making it the room the activation targets.
        TestServer.put("rooms/r$id", mapOf("ownerId" to me, "name" to "room"))
        TestServer.put("users/$me/roomId", "r$id")
        val store = openStore()
        tab(store, "roomSpecialId")
        await(10_000) { StoreRepository.itemsFor("roomSpecialId").any { it.id == "${id}R" } }
        await(10_000) { store.requireView().findViewById<TextView>(R.id.tvStoreCoins).text.contains(fmt(5000)) }
        buyButton(store, "roomSpecialId", "${id}R").performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("تم الشراء:")
        // 5,000 less the 1,000 price.
        assertEquals(4000L, coins(me))
        await(10_000) { buyButton(store, "roomSpecialId", "${id}R").text == "فعّل" }
        buyButton(store, "roomSpecialId", "${id}R").performClick()
        awaitToast("تم التفعيل على غرفتك")
        // Activation records the owning room and writes a numeric expiry under the room's active
        // map.
        assertEquals("r$id", TestServer.get("roomSpecialOwners/${id}R/roomId"))
        assertTrue(TestServer.get("rooms/r$id/active/roomSpecialId/${id}R") is Number)
        // Once active on the room, the card's button turns into the cancel action.
        await(10_000) { buyButton(store, "roomSpecialId", "${id}R").text == "🚫 إلغاء" }
        buyButton(store, "roomSpecialId", "${id}R").performClick()
        awaitToast("رجع رقم الغرفة الأصلي")
        assertNull(TestServer.get("rooms/r$id/active/roomSpecialId"))
        // Cancelling removes both the room's active entry and the owner record.
        assertNull(TestServer.get("roomSpecialOwners/${id}R"))
        // gifted to another room, found by its id
        TestServer.put("rooms/o$id", mapOf("name" to "other"))
        card(store, "roomSpecialId", "${id}R").findViewById<Button>(R.id.btnStoreItemGift).performClick()
        first(dialog().window!!.decorView, EditText::class.java)!!.setText("o$id")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("وصلت الهدية لصديقك")
        // A room is found by its room id and receives the item in its store; the second payment
        // brings coins to 3,000.
        assertTrue(TestServer.get("rooms/o$id/store/roomSpecialId/${id}R") is Number)
        assertEquals(3000L, coins(me))
    }

    @Test fun anExpiredItemIsNotActivated() {
        val me = user(0)
        val ref = com.valmerix.rvdb.RvDatabase.getInstance().getReference("users").child(me)
        // An expiry one second in the past.
        TestServer.put("users/$me/store/frames/frame_neon", System.currentTimeMillis() - 1000)
        // Collects the Boolean that activate hands to its callback.
        val ok = TestServer.reply<Boolean> { done -> StoreRepository.activate(ref, StoreRepository.itemById("frame_neon")!!, done) }
        assertFalse(ok)
        assertNull(TestServer.get("users/$me/active"))
    }

    @Test fun buyAnEntryPassInTheAdsMarketAndPreviewItsMedia() {
        // A 2x2 PNG encoded as Base64 without line breaks.
        val png = android.util.Base64.encodeToString(
            android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).let { b ->
                java.io.ByteArrayOutputStream().also { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            }, android.util.Base64.NO_WRAP)
        TestServer.put("ads/ad$id", mapOf("title" to "Pass $id", "price" to 2500, "published" to true,
            "createdAt" to System.currentTimeMillis(), "imageCount" to 2))
        // The image is split over two parts, so neither part alone is the whole PNG.
        TestServer.put("parts/ad$id", mapOf("image_0" to png.substring(0, 8), "image_1" to png.substring(8)))
        // 3,000 coins against a 2,500 price leaves 500.
        val me = user(3000)
        val market = Robolectric.buildActivity(AdsMarketActivity::class.java).setup().get()
        val rv = market.findViewById<RecyclerView>(R.id.recyclerAdsMarket)
        await(10_000) { market.findViewById<TextView>(R.id.tvMarketCoins).text.contains("3,000") }
        // Waits for rows, lays the list out and picks the child titled with this ad; first()
        // throws if that row isn't among the laid-out children.
        fun row(): View {
            await(10_000) { rv.adapter!!.itemCount > 0 }
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 720, 1280)
            return (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvAdTitle).text == "Pass $id" }
        }
        row().findViewById<TextView>(R.id.tvAdAction).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("تم شراء الدخولية ومفعّلة")
        assertEquals(500L, coins(me))
        // Buying an entry pass writes one expiry to ownedAds, the store's entry category and the
        // active entry.
        val expiry = (TestServer.get("users/$me/ownedAds/ad$id") as Number).toLong()
        assertEquals(expiry, (TestServer.get("users/$me/store/entry/ad$id") as Number).toLong())
        assertEquals(expiry, (TestServer.get("users/$me/active/entry/ad$id") as Number).toLong())
        market.findViewById<TextView>(R.id.btnTabMine).performClick()
        // The Mine tab lists only this user's single pass.
        await(10_000) { rv.adapter!!.itemCount == 1 }
        row().findViewById<TextView>(R.id.tvAdAction).performClick()
        // Robolectric doesn't start the next activity itself, so the recorded intent is taken and
        // started by hand.
        val viewerIntent = shadowOf(market).nextStartedActivity
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, viewerIntent).setup().get()
        val img = viewer.findViewById<ImageView>(R.id.imgMedia)
        await(10_000) { img.visibility == View.VISIBLE }
        assertEquals("Pass $id", viewer.findViewById<TextView>(R.id.tvMediaTitle).text.toString())
        // An intent carrying only a video extra that can't be played; the title must end with the
        // failure suffix.
        val broken = Robolectric.buildActivity(MediaViewerActivity::class.java, android.content.Intent(market, MediaViewerActivity::class.java)
            .putExtra("video", "data:video/mp4;base64,A")).setup().get()
        assertTrue(broken.findViewById<TextView>(R.id.tvMediaTitle).text.endsWith("(تعذر تشغيل الفيديو)"))
        // A new ad in the market keeps my pass in the Mine tab.
        market.findViewById<TextView>(R.id.btnTabStore).performClick()
        // The Store tab's count before a new ad is published.
        val listed = rv.adapter!!.itemCount
        TestServer.put("ads/next$id", mapOf("title" to "Next $id", "price" to 100, "published" to true, "createdAt" to 1L))
        await(10_000) { rv.adapter!!.itemCount == listed + 1 }
        market.findViewById<TextView>(R.id.btnTabMine).performClick()
        // The new ad reaches the Store tab, and the Mine tab still lists only the pass.
        await(10_000) { rv.adapter!!.itemCount == 1 }
    }
}
