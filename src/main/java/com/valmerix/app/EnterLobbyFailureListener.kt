package com.valmerix.app

/** عند فشل القراءة نُظهر شاشة الإنشاء. */
internal class EnterLobbyFailureListener(
    private val activity: TrixActivity
) : (Exception) -> Unit {
    /**
     * Any read failure goes straight to the create screen; tableMounted stays unchanged.
     */
    override fun invoke(it: Exception) {
        activity.showHostCreate()
    }
}
