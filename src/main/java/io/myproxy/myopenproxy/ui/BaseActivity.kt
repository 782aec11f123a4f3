/*
 * Gives activities a shared CompositeDisposable that is cleared on destroy, which disposes pending
 * subscriptions.
 */
package io.myproxy.myopenproxy.ui

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {
    internal val disposables = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }
}
