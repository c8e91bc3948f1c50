/*
 * Holds the fixed game catalogue in a process-wide singleton and serves it whole or split into
 * pages of ten. The list is filled lazily on first access, and both readers call loadGames first,
 * so callers need no setup step.
 */
package com.valmerix.app

object GameRepository {
    private val games = ArrayList<GameModel>()
    private var loaded = false

    fun loadGames() {
        // The loaded flag turns repeated calls into no-ops, so the catalogue is never appended
        // twice.
        if (loaded) return

        // Insertion order is display order, because getPages slices this list in sequence.
        addGame("worldcup", "WorldCup", "worldcup", 100)
        addGame("challenge", "Challenge", "challenge", 200)
        addGame("kingqueen", "King & Queen", "kingqueen", 500)
        addGame("luckycard", "Lucky Card", "luckycard", 100)
        addGame("lucky77", "Lucky 77", "lucky77", 77)
        addGame("greedylion", "Greedy Lion", "greedylion", 300)
        addGame("fishingpk", "Fishing PK", "fishingpk", 500)
        addGame("fishing", "Fishing", "fishing", 100)
        addGame("smasheggs", "Smash Eggs", "smasheggs", 100)
        addGame("lucky", "Lucky", "lucky", 200)
        addGame("olympus", "Olympus", "olympus", 1000)
        addGame("pyramid", "Pyramid Slots", "pyramid", 200)
        addGame("football", "Football", "football", 100)
        addGame("trix", "Trix", "trix", 10000)

        loaded = true
    }

    fun getAllGames(): List<GameModel> {
        loadGames()
        return games
    }

    /**
     * With the 14 games above, the loop yields two pages, indices 0 to 9 and 10 to 13; an empty
     * catalogue yields no pages.
     */
    fun getPages(): List<List<GameModel>> {
        val all = getAllGames()
        val result = ArrayList<List<GameModel>>()
        val pageSize = 10
        var i = 0
        while (i < all.size) {
            val end = minOf(i + pageSize, all.size)
            result.add(all.subList(i, end))
            i = end
        }
        return result
    }

    private fun addGame(id: String, name: String, image: String, entry: Int) {
        games.add(GameModel(id, name, image, entry))
    }
}
