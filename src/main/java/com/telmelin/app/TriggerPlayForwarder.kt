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
        dubLanguage: String?,
        dubSubjectId: String?,
        dubDetailPath: String?,
        dubName: String?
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
        streamUrl: String,
        title: String,
        subjectId: String,
        detailPath: String,
        coverUrl: String,
        seasonNum: Int,
        episodeNum: Int,
        startPositionMs: Long,
        dubLanguage: String?,
        dubSubjectId: String?,
        dubDetailPath: String?,
        dubName: String?
    ) {
        // Arguments go through in declared order; many share the String type, so swapping two
        // would still compile, and the order must stay matched to the wrapped function's parameter
        // names.
        triggerPlayWithSponsorCheck(
            streamUrl,
            title,
            subjectId,
            detailPath,
            coverUrl,
            seasonNum,
            episodeNum,
            startPositionMs,
            dubLanguage,
            dubSubjectId,
            dubDetailPath,
            dubName
        )
    }
}
