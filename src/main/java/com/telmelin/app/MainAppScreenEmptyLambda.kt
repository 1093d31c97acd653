/*
 * A shared callback object that does nothing when invoked.
 */
package com.telmelin.app

internal object MainAppScreenEmptyLambda : () -> Unit {
    override fun invoke() = Unit
}
