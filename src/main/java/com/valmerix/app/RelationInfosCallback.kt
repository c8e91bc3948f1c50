/*
 * Narrows a full relations result to just its relations list for onLoaded.
 */
package com.valmerix.app

class RelationInfosCallback(
    private val onLoaded: (List<CpManager.CpRelation>) -> Unit
) : (CpManager.CpRelationsResult) -> Unit {
    override fun invoke(result: CpManager.CpRelationsResult) { onLoaded(result.relations) }
}
