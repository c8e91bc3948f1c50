/*
 * Renders pages of games as grids, one adapter position per page: binding a position fills that
 * page's GridLayout with a freshly inflated tile for each game. Each tile takes a tint and a
 * fallback emoji from two lookup tables keyed by game id, with the image name as a second key. Its
 * picture comes from a drawable resolved by name at bind time. Tapping a tile plays a short shrink
 * animation, then the GameSoundManager click, then passes the game to the caller's onClick.
 */
package com.valmerix.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The outer list order of pages is page order, since binding reads it by position; onClick
 * receives the tapped game only after the press animation ends.
 */
class GamePagerAdapter(
    private val pages: List<List<GameModel>>,
    private val onClick: (GameModel) -> Unit
) : RecyclerView.Adapter<GamePagerAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val grid: GridLayout = view.findViewById(R.id.gameGrid)
    }

    /**
     * Fallback glyphs used when no drawable matches the game's image name; lookup is by game id
     * first, then by image name.
     */
    private val gameEmojis = mapOf(
        "fishing" to "🎣", "fishingpk" to "⚔️", "lucky77" to "🎰",
        "greedylion" to "🦁", "pyramid" to "🔱", "smasheggs" to "🥚",
        "worldcup" to "⚽", "challenge" to "🔥", "kingqueen" to "👑",
        "luckycard" to "🃏", "lucky" to "🍀", "olympus" to "🏛️",
        "football" to "⚽", "trix" to "🎯"
    )

    /**
     * Tint strings per game, parsed with Color.parseColor at bind time; a game with no entry here
     * keeps the bubble's layout tint.
     */
    private val accents = mapOf(
        "fishing" to "#0E7490",
        "fishingpk" to "#7C3AED",
        "lucky77" to "#B45309",
        "greedylion" to "#A16207",
        "pyramid" to "#4338CA",
        "smasheggs" to "#BE185D",
        "worldcup" to "#15803D",
        "challenge" to "#C2410C",
        "kingqueen" to "#A21CAF",
        "luckycard" to "#6D28D9",
        "lucky" to "#15803D",
        "olympus" to "#0E7490",
        "football" to "#166534",
        "trix" to "#9A3412"
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_game_page, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {

        // Holders are recycled across positions, so the grid is emptied first; otherwise tiles
        // from the page previously bound here would stay beside the new ones.
        holder.grid.removeAllViews()

        val pageGames = pages[position]
        val ctx = holder.itemView.context
        val dp = ctx.resources.displayMetrics.density

        pageGames.forEach { game ->

            val itemView = LayoutInflater.from(ctx)
                .inflate(R.layout.item_game, holder.grid, false)

            val img = itemView.findViewById<ImageView>(R.id.gameImage)
            val emoji = itemView.findViewById<TextView>(R.id.gameEmoji)
            val name = itemView.findViewById<TextView>(R.id.gameName)
            val bubble = itemView.findViewById<FrameLayout>(R.id.gameBubble)

            // لون كل لعبة خاص
            val accent = accents[game.id] ?: accents[game.image]
            // A string that parseColor rejects throws, and the exception is swallowed, so the
            // bubble keeps its default tint instead of failing the bind.
            if (accent != null) {
                try {
                    bubble.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor(accent))
                } catch (_: Exception) {}
            }

            // الصورة
            val resId = ctx.resources.getIdentifier(
                game.image, "drawable", ctx.packageName
            )
            // getIdentifier returns 0 when no drawable has the name in game.image, which selects
            // the emoji path.
            if (resId != 0) {
                img.setImageResource(resId)   // ⚠️ بدون setColorFilter
                img.visibility = View.VISIBLE
                emoji.visibility = View.GONE
            } else {
                // Lookup order is id, then image name, then a fixed default glyph.
                emoji.text = gameEmojis[game.id]
                    ?: gameEmojis[game.image]
                    ?: "🎮"
            }

            name.text = game.name

            // حركة ضغط ناعمة
            itemView.setOnClickListener { v ->
                v.animate().cancel()
                // onClick runs in the end action, so it fires about 80 ms after the tap; a second
                // tap within that window cancels the first animation, and a cancelled
                // ViewPropertyAnimator skips its end action, so only the last tap reaches onClick.
                v.animate()
                    .scaleX(0.93f).scaleY(0.93f)
                    .setDuration(80)
                    .withEndAction {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(110).start()
                        GameSoundManager.click()
                        onClick(game)
                    }
                    .start()
            }

            // Width 0 with column weight 1 makes the tiles in a row share its width equally,
            // whatever column count the layout sets.
            val params = GridLayout.LayoutParams().apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                // هوامش موحدة يمين ويسار لكل العناصر → صف مضبوط
                val h = (2 * dp).toInt()
                // Margins scale with density: at 2.75 they become 5 px horizontally (2 × 2.75
                // truncated) and 13 px vertically.
                val v = (5 * dp).toInt()
                setMargins(h, v, h, v)
            }

            itemView.layoutParams = params

            holder.grid.addView(itemView)
        }
    }

    override fun getItemCount(): Int = pages.size
}
