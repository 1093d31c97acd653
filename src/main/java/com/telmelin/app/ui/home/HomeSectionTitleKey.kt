/*
 * Keys a home section by its index and title, with a null title read as empty.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.HomeSection

internal val HomeSectionTitleKey: (Int, HomeSection) -> Any =
    { index, section ->
        "sec_${index}_${section.title.orEmpty()}"
    }
