/*
 * Function object that ignores its argument and always returns null.
 */
package com.telmelin.app.ui.player

/** Tipo de conteúdo padrão da grade: nenhum item informa tipo. */
object ItemKeyNone : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
}
