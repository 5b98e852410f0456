package fenverio.matchstars.Activities

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

private inline fun View.getInitialX(crossinline onReady: (Float) -> Unit) {
    val observer = viewTreeObserver
    observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            onReady(x)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        }
    })
}
