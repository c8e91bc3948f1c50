package com.valmerix.app

import android.content.Context
import android.widget.Toast

/** Shows the result of a CP request on the UI thread. */
internal class CpSendResultCallback(private val fragment: StoreFragment, private val context: Context, private val symbol: String) : (String) -> Unit {
    override fun invoke(res: String) {
        // The result may arrive off the main thread, and Toast needs the UI thread.
        fragment.requireActivity().runOnUiThread {
            // Only "ok" shows the fixed success text. Any other string is shown through L10n.t.
            Toast.makeText(context, if (res == "ok")
                L10n.t("$symbol أرسلت طلب سي بي — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض") else L10n.t(res),
                Toast.LENGTH_SHORT).show()
        }
    }
}
