package com.valmerix.app

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Buys the item as a gift once the target user's uid is resolved. */
internal class GiftDialogCallback(private val context: Context, private val fragment: StoreFragment, private val item: StoreItem, private val durationMs: Ref.LongRef) : (String?) -> Unit {
    override fun invoke(tgUid: String?) {
        // A null uid means no match, so it toasts and stops before any purchase.
        if (tgUid == null) { Toast.makeText(context, L10n.t("ما لقينا ها الإيدي 🙁"), Toast.LENGTH_SHORT).show(); return }
        // durationMs is read now, so price and duration both use the latest chosen value.
        fragment.purchase(item, durationMs.element, StoreRepository.priceFor(item, durationMs.element), tgUid)
    }
}
