package com.valmerix.app

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * بيانات الاستلام (شام كاش أو USDT) لطلبات السحب. Opened with the "uid" extra; loads the saved
 * payout of users/{uid}/payout, and on a valid save returns RESULT_OK, which lets the caller send
 * its withdrawal request with these details (PayoutHelper.load).
 */
class PayoutActivity : AppCompatActivity() {

    companion object {
        init {
            L10n.register(mapOf(
                "الحالي: %1\$s" to "Current: %1\$s",
                "❌ أكمل بيانات طريقة الاستلام" to "❌ Complete the payout details",
                "✅ تم حفظ بيانات الاستلام" to "✅ Payout details saved",
                "❌ فشل الحفظ" to "❌ Failed to save"
            ))
        }
    }

    private lateinit var rgMethod: RadioGroup
    private lateinit var etShamCash: EditText
    private lateinit var etBarcode: EditText
    private lateinit var etUsdt: EditText
    private lateinit var tvSummary: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout)
        val uid = intent.getStringExtra("uid") ?: AppSession.uid() ?: run { finish(); return }

        rgMethod = findViewById(R.id.rgPayoutMethod)
        etShamCash = findViewById(R.id.etPayoutShamCash)
        etBarcode = findViewById(R.id.etPayoutBarcode)
        etUsdt = findViewById(R.id.etPayoutUsdt)
        tvSummary = findViewById(R.id.tvPayoutSummary)

        PayoutHelper.load(uid) { p ->
            when (p.method) {
                "shamcash" -> rgMethod.check(R.id.rbPayoutShamCash)
                "usdt" -> rgMethod.check(R.id.rbPayoutUsdt)
            }
            etShamCash.setText(p.shamCash); etBarcode.setText(p.barcode); etUsdt.setText(p.usdt)
            tvSummary.text = L10n.t("الحالي: %1\$s", p.summary())
        }

        findViewById<Button>(R.id.btnPayoutSave).setOnClickListener {
            val payout = Payout(
                method = when (rgMethod.checkedRadioButtonId) {
                    R.id.rbPayoutShamCash -> "shamcash"
                    R.id.rbPayoutUsdt -> "usdt"
                    else -> ""
                },
                shamCash = etShamCash.text.toString().trim(),
                barcode = etBarcode.text.toString().trim(),
                usdt = etUsdt.text.toString().trim()
            )
            if (!payout.isValid()) {
                Toast.makeText(this, L10n.t("❌ أكمل بيانات طريقة الاستلام"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            PayoutHelper.save(uid, payout) { ok ->
                Toast.makeText(this, L10n.t(if (ok) "✅ تم حفظ بيانات الاستلام" else "❌ فشل الحفظ"), Toast.LENGTH_SHORT).show()
                if (ok) { setResult(Activity.RESULT_OK); finish() }
            }
        }
    }
}
