/*
 * Wraps a sponsor-checked play function so it can be passed anywhere a plain twelve-argument play
 * callback type is expected.
 */
package com.telmelin.app

class TriggerPlayForwarder(
    private val triggerPlayWithSponsorCheck: (
        streamUrl: String,
        title: String,
        subjectId: String,
        detailPath: String,
        coverUrl: String,
        seasonNum: Int,
        episodeNum: Int,
        startPositionMs: Long,
        nextStreamUrl: String?,
        nextTitle: String?,
        nextCoverUrl: String?,
        prefetchData: String?
    ) -> Unit
) : (
    String,
    String,
    String,
    String,
    String,
    Int,
    Int,
    Long,
    String?,
    String?,
    String?,
    String?
) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
        p3: String,
        p4: String,
        p5: String,
        p6: Int,
        p7: Int,
        p8: Long,
        p9: String?,
        p10: String?,
        p11: String?,
        p12: String?
    ) {
        // Arguments go through in declared order, so p1 is streamUrl and p12 is prefetchData; many
        // share the String type, so swapping two would still compile, and the order must stay
        // matched to the wrapped function's parameter names.
        triggerPlayWithSponsorCheck(
            p1,
            p2,
            p3,
            p4,
            p5,
            p6,
            p7,
            p8,
            p9,
            p10,
            p11,
            p12
        )
    }
}
