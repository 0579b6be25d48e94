package app.core

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runs an observer's action on the io or main thread, now or after a delay.
 */
object CompletableSchedulers {

    fun runOnIoThread(observer: CompletableObserver) {
        Completable.complete().observeOn(Schedulers.io()).subscribe(observer)
    }

    fun runOnMainThread(observer: CompletableObserver) {
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
    }

    fun delayOnIoThread(delay: Long, unit: TimeUnit, observer: CompletableObserver) {
        runDelayed(delay, unit, observer, Schedulers.io())
    }

    fun delayOnMainThread(delay: Long, unit: TimeUnit, observer: CompletableObserver) {
        runDelayed(delay, unit, observer, AndroidSchedulers.mainThread())
    }

    fun delayOnMainThread(delay: Long, unit: TimeUnit, action: () -> Unit) {
        delayOnMainThread(delay, unit, object : ActionObserver() {
            override fun runAction() = action()
        })
    }

    @JvmOverloads
    fun runDelayed(delay: Long, unit: TimeUnit, observer: CompletableObserver, scheduler: Scheduler = Schedulers.io()) {
        Completable.timer(delay, unit, scheduler).subscribe(observer)
    }
}
