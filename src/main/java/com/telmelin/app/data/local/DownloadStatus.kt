/*
 * Lists a download's lifecycle states, and a new DownloadItem starts as DOWNLOADING.
 */
package com.telmelin.app.data.local

enum class DownloadStatus { PENDING, DOWNLOADING, PAUSED, COMPLETED, FAILED }
