/*
 * Picks a random splash index below count that differs from lastIndex; a null or out-of-range
 * lastIndex allows any index.
 */
package id.sch.smansatpi.app

import kotlin.random.Random

internal object SplashSelector {
    fun select(
        count: Int,
        lastIndex: Int?,
        nextInt: (Int) -> Int = { Random.nextInt(it) },
    ): Int {
        require(count > 0) { "Splash asset count must be positive" }
        if (count == 1) return 0

        val previousIndex = lastIndex?.takeIf { it in 0 until count }
            ?: return nextInt(count).also {
                require(it in 0 until count)
            }

        val randomWithoutPrevious = nextInt(count - 1).also {
            require(it in 0 until count - 1)
        }
        // Drawing from count - 1 values and bumping those at or above the previous index skips it:
        // count 4 with last 2 turns draws 0, 1, 2 into 0, 1, 3.
        return if (randomWithoutPrevious >= previousIndex) randomWithoutPrevious + 1 else randomWithoutPrevious
    }
}
