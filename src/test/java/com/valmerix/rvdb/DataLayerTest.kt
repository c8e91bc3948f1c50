/*
 * Plain JUnit tests for the data layer without an Android runner: RvJson parsing and writing, path
 * walking in DataSnapshot, MutableData writing into a copy, and how queries encode into a query
 * string.
 */
package com.valmerix.rvdb

import com.valmerix.app.rv.RvJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DataLayerTest {

    @Test fun jsonParsesNestedValuesAndKeepsNumberKinds() {
        // 9007199254740993 is 2^53+1, which a double cannot hold exactly, so getting it back as a
        // Long shows integer literals become Long. Key order is kept, and 1e3 becomes the Double
        // 1000.0.
        val v = RvJson.parse("""{"b":1,"a":[true,null,-2.5,"x\"\u00e9\n"],"big":9007199254740993,"e":1e3}""") as Map<*, *>
        assertEquals(listOf("b", "a", "big", "e"), v.keys.toList())
        assertEquals(1L, v["b"])
        assertEquals(listOf(true, null, -2.5, "x\"é\n"), v["a"])
        assertEquals(9007199254740993L, v["big"])
        assertEquals(1000.0, v["e"])
    }

    @Test fun jsonStringifyRoundTripsAndWritesWholeDoublesWithoutFraction() {
        val tree = linkedMapOf("n" to 3, "d" to 2.0, "f" to 0.25, "s" to "q\"\\\t", "l" to listOf(1L, mapOf("k" to null)))
        val text = RvJson.stringify(tree)
        assertEquals("""{"n":3,"d":2,"f":0.25,"s":"q\"\\\t","l":[1,{"k":null}]}""", text)
        // Parsing the text reads "2" back as a Long, so writing it again gives the same text.
        assertEquals(text, RvJson.stringify(RvJson.parse(text)))
    }

    @Test(expected = IllegalArgumentException::class)
    fun jsonRejectsTrailingText() { RvJson.parse("{} x") }

    @Test fun snapshotWalksMapsAndListsByPath() {
        val data = RvJson.parse("""{"users":{"u1":{"name":"A","tags":["x","y"]}}}""")
        val snap = DataSnapshot(data, DatabaseReference.create(""), null)
        assertEquals("A", snap.child("users/u1/name").value)
        // Leading and doubled slashes are skipped, and "1" indexes the second list element.
        assertEquals("y", snap.child("/users//u1/tags/1").value)
        val missing = snap.child("users/u2/name")
        assertFalse(missing.exists())
        // A missing child still carries its full path.
        assertEquals("users/u2/name", missing.ref.path)
        assertEquals(listOf("0", "1"), snap.child("users/u1/tags").children.map { it.key })
        assertEquals(2L, snap.child("users/u1").childrenCount)
    }

    @Test fun mutableDataWritesChildrenIntoACopyOfTheBase() {
        val base = RvJson.parse("""{"coins":10,"meta":{"a":1}}""")
        val md = MutableData(base)
        md.child("coins").value = (md.child("coins").value as Long) - 4
        md.child("meta/b").setValue(2L)
        assertEquals(mapOf("coins" to 6L, "meta" to mapOf("a" to 1L, "b" to 2L)), md.finalValue())
        // The base map keeps 10, so the writes went into a copy.
        assertEquals(10L, (base as Map<*, *>)["coins"])
        val list = MutableData(RvJson.parse("""["a","b"]"""))
        list.child("1").value = "c"
        // After a write through child, the list comes back as a map keyed "0" and "1".
        assertEquals(mapOf("0" to "a", "1" to "c"), list.finalValue())
    }

    @Test fun queryStringEncodesOrderLimitsAndJsonBounds() {
        val q = RvDatabase.instance.getReference("users").orderByChild("display Id").equalTo("K1").limitToLast(2)
        // The space is encoded as %20 and the bound is JSON-quoted, giving %22. The parameters
        // come out as orderBy, then the limit, then equalTo.
        assertEquals("?orderBy=display%20Id&limitToLast=2&equalTo=%22K1%22", q.queryString())
        assertEquals("?orderBy=\"\$key\"&startAt=%22a%22", RvDatabase.instance.getReference("x").orderByKey().startAt("a").queryString())
        val base = RvDatabase.instance.getReference("x").orderByChild("n")
        // limitToFirst and equalTo return new queries and leave base unchanged, so base still
        // encodes only orderBy.
        base.limitToFirst(1); base.equalTo("y")
        assertEquals("?orderBy=n", base.queryString())
    }
}
