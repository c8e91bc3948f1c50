/*
 * Stateless fish-game rules: the win is gun power times the fish multiplier, a fish is picked at
 * random, and a shot needs coins at least equal to the gun power.
 */
package com.valmerix.app

object FishingEngine {

    fun calculateWin(
        gunPower: Int,
        fish: FishModel
    ): Long {
        return gunPower.toLong() * fish.multiplier
    }

    fun getRandomFish(): FishModel {
        return FishRepository.getAllFish().random()
    }

    fun canShoot(
        coins: Long,
        gunPower: Int
    ): Boolean {
        return coins >= gunPower
    }
}
