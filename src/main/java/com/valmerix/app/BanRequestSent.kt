/*
 * Shows a long localized confirmation toast once the ban request write has succeeded.
 */
package com.valmerix.app

import android.widget.Toast

class BanRequestSent(private val activity: RankPanelActivity) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        Toast.makeText(
            activity,
            L10n.t("✅ وصل طلب الحظر للمالك — راح يراجعه ويقرّر"),
            Toast.LENGTH_LONG
        ).show()
    }
}
