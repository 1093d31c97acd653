/*
 * The corner badge a MediaCard draws over its poster: a language (Bangla, Hindi), Anime, CAM
 * quality, or HD as the fallback.
 */
package com.telmelin.app.ui.components

enum class CardBadgeType { BANGLA, HINDI, ANIME, CAM, HD }
