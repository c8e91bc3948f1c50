/*
 * Runs as a foreground service that puts a draggable round overlay on screen showing a microphone
 * glyph and the room name. Tapping the overlay reopens RoomActivity for the stored room and stops
 * the service. onCreate builds the notification, the overlay and its touch handling.
 * onStartCommand updates the companion's roomId and roomName from intent extras, and onDestroy
 * removes the overlay. The companion fields are shared by the whole process. The isActive flag is
 * true between onCreate and onDestroy.
 */
package com.valmerix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat

class FloatingRoomService : Service() {

    private var windowManager: WindowManager? = null
    private var floatingView:  View? = null

    companion object {
        /**
         * Process-wide values that outlive any one service instance. The notification and label
         * read roomName during onCreate, and a tap reads roomId.
         */
        var roomId   = ""
        var roomName = "Room"
        private var isActive = false
        fun isActive() = isActive

        private const val CHANNEL_ID      = "floating_room"
        private const val NOTIFICATION_ID = 9999
    }

    override fun onCreate() {
        super.onCreate()
        isActive = true
        // The channel is created before startForeground, because on Android 8+ the notification
        // must name an existing channel.
        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🎙 $roomName")
            .setContentText("الغرفة مصغرة — اضغط للعودة")
            .setSmallIcon(android.R.drawable.ic_menu_sort_by_size)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val density = resources.displayMetrics.density
        // The bubble is 50 dp. At density 3.0 it is 150 px.
        val size    = (50 * density).toInt()

        // ── عرض الدائرة الطائرة ──
        val container = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(size, size)
        }

        val bubble = TextView(this).apply {
            text     = "🎙"
            textSize = 24f
            gravity  = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#E65100"))
                setStroke((2 * density).toInt(), Color.parseColor("#FFD700"))
            }
            layoutParams = FrameLayout.LayoutParams(size, size)
        }

        val label = TextView(this).apply {
            // Only the first eight characters of the name fit under the bubble.
            text     = roomName.take(8)
            textSize = 8f
            setTextColor(Color.WHITE)
            gravity  = Gravity.CENTER
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#CC000000"))
                cornerRadius = 8f
            }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = (2 * density).toInt() }
        }

        container.addView(bubble)
        container.addView(label)
        floatingView = container

        // Android 8+ requires TYPE_APPLICATION_OVERLAY for overlays. Older releases use
        // TYPE_PHONE.
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

        // The window is 10 dp larger than the bubble in each dimension. FLAG_NOT_FOCUSABLE keeps
        // key input with the app underneath.
        val params = WindowManager.LayoutParams(
            size + (10*density).toInt(), size + (10*density).toInt(),
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x is the distance from the right edge (10 dp here), and y is the
            // offset from the vertical centre.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            x = (10 * density).toInt()
            y = 0
        }

        windowManager?.addView(floatingView, params)

        // ── سحب + كبس ──
        var dX = 0f; var dY = 0f; var pX = 0; var pY = 0
        // These locals are captured by the listener and hold the gesture state between events.
        var isDrag = false

        container.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Records the raw finger position and the window offset at touch-down, so
                    // moves are applied relative to where the drag started.
                    dX = e.rawX; dY = e.rawY; pX = params.x; pY = params.y
                    isDrag = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx2 = e.rawX - dX; val dy2 = e.rawY - dY
                    // More than 5 px of travel on either axis turns the gesture into a drag, so
                    // lifting the finger will not count as a tap.
                    if (Math.abs(dx2) > 5 || Math.abs(dy2) > 5) isDrag = true
                    // x is measured from the right edge, so a finger moving right shrinks it. With
                    // pX = 100 and a 40 px move right, x becomes 60. A downward move adds to y.
                    params.x = pX - dx2.toInt(); params.y = pY + dy2.toInt()
                    windowManager?.updateViewLayout(floatingView, params)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A tap opens the room and then stops the service, and onDestroy takes down
                    // the overlay.
                    if (!isDrag) {
                        // رجع للغرفة
                        val intent = Intent(this, RoomActivity::class.java).apply {
                            // NEW_TASK is needed to start an activity from a service. SINGLE_TOP
                            // and REORDER_TO_FRONT bring an existing RoomActivity forward instead
                            // of stacking another.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            putExtra("roomId", roomId)
                        }
                        startActivity(intent)
                        stopSelf()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent. On releases before Android 8
            // no channel is created.
            val c = NotificationChannel(CHANNEL_ID, "Floating Room",
                NotificationManager.IMPORTANCE_LOW)
            c.description = "الغرفة المصغرة"
            c.setShowBadge(false)
            getSystemService(NotificationManager::class.java).createNotificationChannel(c)
        }
    }

    /**
     * The service is started, not bound, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each field is overwritten only when its extra is present. A null intent leaves both
        // values as they were.
        intent?.getStringExtra("roomId")?.let   { roomId   = it }
        intent?.getStringExtra("roomName")?.let { roomName = it }
        // START_STICKY asks the system to restart the service after it is killed. On such a
        // restart the intent can be null.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        // Any exception from removeView is swallowed, so a failed removal does not interrupt
        // onDestroy.
        try {
            if (floatingView != null && windowManager != null)
                windowManager?.removeView(floatingView!!)
        } catch (_: Exception) {}
    }
}
