package com.valmerix.app

import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson

/**
 * مهمة رفع الصورة الشخصية: ترفع [bytes] باسم `avatar_{uid}.jpg` إلى
 * `/storage/avatars` وتُعيد الرابط الذي يُرجعه السيرفر.
 */
class UploadPhotoTask(
    private val uid: String,
    private val bytes: ByteArray
) : () -> String {

    override fun invoke(): String {
        // رفع للسيرفر: /storage/avatars (حقل file، يُرجع {url}).
        val fn = "avatar_${uid}.jpg"
        // This call blocks until the response arrives, so run the task off the main thread.
        val resp = RvHttp.uploadMultipart("/storage/avatars", "file", fn, bytes, "image/jpeg")
        // Any response that isn't ok throws with the HTTP code.
        if (!resp.ok) throw Exception("HTTP ${resp.code}")
        // A body that isn't an object, or a missing or empty url, throws below.
        val url = ((RvJson.parse(resp.body) as? Map<*, *>)?.get("url") as? String)?.takeIf { it.isNotEmpty() }
        return url ?: throw Exception(L10n.t("❌ فشل رفع الصورة"))
    }
}
