package com.valmerix.app

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Buys the item for a room once the room id is resolved. */
internal class RoomGiftDialogCallback(private val context: Context, private val fragment: StoreFragment, private val item: StoreItem, private val durationMs: Ref.LongRef) : (String?) -> Unit {
    override fun invoke(rid: String?) {
        // A null room id means no match, so it toasts and stops before any purchase.
        if (rid == null) { Toast.makeText(context, L10n.t("ما لقينا ها الغرفة 🙁"), Toast.LENGTH_SHORT).show(); return }
        // durationMs is read now, so price and duration both use the latest chosen value.
        fragment.buyForRoom(item, durationMs.element, StoreRepository.priceFor(item, durationMs.element), rid)
    }
}
