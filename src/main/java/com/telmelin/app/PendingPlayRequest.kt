package com.telmelin.app

/** A pending playback request. */
data class PendingPlayRequest(
    val url: String,
    val title: String,
    val subjectId: String,
    val detailPath: String,
    val coverUrl: String,
    val seasonNum: Int,
    val episodeNum: Int,
    val startPositionMs: Long,
    val dubLanguage: String?,
    val dubSubjectId: String?,
    val dubDetailPath: String?,
    val dubName: String?,
    val placementKey: String = "player_start"
)
