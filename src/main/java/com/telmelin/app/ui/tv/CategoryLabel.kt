/*
 * Builds a label from an index and a category: 2 and "News" give "cat_2_News".
 */
package com.telmelin.app.ui.tv

internal object CategoryLabel : (Int, String) -> String {
    override fun invoke(index: Int, category: String): String =
        "cat_${index}_$category"
}
