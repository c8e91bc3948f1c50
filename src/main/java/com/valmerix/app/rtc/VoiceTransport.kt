package com.valmerix.app.rtc

/** Общий API голосового транспорта. */
interface VoiceTransport {
    /** Состояние микрофон-трека; speaking — идёт ли речь. */
    fun setMicState(active: Boolean, speaking: Boolean)
    /** Глобальный «заглушить всё входящее». */
    fun setSpeakerMute(mute: Boolean)
    /** Громкий спикер. */
    fun setSpeakerOn(on: Boolean)
    /** Подключиться к комнате ключа. */
    fun start(roomId: String)
    /** Отключиться и освободить медиа. */
    fun stop()
}
