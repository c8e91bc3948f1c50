/*
 * Holds a fixed in-memory catalogue of fish that is built on first use. getAllFish calls loadFish,
 * which fills the list once and sets loaded, so repeated calls add no duplicates.
 */
package com.valmerix.app

object FishRepository {

    private val fishList = ArrayList<FishModel>()
    private var loaded = false

    fun loadFish() {
        // Without this guard, each call would append the whole catalogue again.
        if (loaded) return

        addFish("clownfish", "Clown Fish", "fish_clownfish", 1, 1)
        addFish("dolphin", "Dolphin", "fish_dolphin", 2, 2)
        // manta1 and manta2 share the image fish_manta2 and differ only in multiplier and hp.
        addFish("manta1", "Manta Ray", "fish_manta2", 10, 5)
        addFish("manta2", "Manta Ray", "fish_manta2", 20, 8)
        addFish("shark", "Shark", "fish_shark", 100, 10)
        addFish("octopus", "Octopus", "fish_octopus", 500, 20)
        addFish("manta3", "Giant Manta", "fish_manta3", 1000, 30)
        addFish("turtle", "Big Turtle", "fish_turtle", 150, 20)
        addFish("anglerfish", "Angler Fish", "fish_anglerfish", 50000, 200)

        // أسماك إضافية عادية
        addFish("small", "Small Fish", "fish_small", 3, 2)
        addFish("gold", "Gold Fish", "fish_gold", 15, 6)
        addFish("yellow", "Yellow Fish", "fish_yellow", 25, 8)
        addFish("blue", "Blue Fish", "fish_blue", 30, 10)
        addFish("big", "Big Fish", "fish_big", 200, 15)

        loaded = true
    }

    fun getAllFish(): List<FishModel> {
        loadFish()
        // Returns the same list instance every time, in insertion order.
        return fishList
    }

    private fun addFish(id: String, name: String, image: String, mult: Int, hp: Int) {
        fishList.add(FishModel(id, name, image, mult, hp))
    }
}
