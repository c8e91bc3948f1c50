/*
 * Checks with the plain Robolectric runner, and no server, that generated R ids map back to their
 * entry names and that getIdentifier finds gift_daimond in the app's package.
 */
package com.valmerix.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun projectIdsNameTheirResources() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("bottom_nav_menu", res.getResourceEntryName(R.menu.bottom_nav_menu))
        assertEquals("gift_crown", res.getResourceEntryName(R.drawable.gift_crown))
        assertEquals(R.drawable.gift_daimond, res.getIdentifier("gift_daimond", "drawable", "com.valmerix.app"))
    }
}
