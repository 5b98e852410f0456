/*
 * Shows a remote image with rounded corners inside an inflated layout, switching between a
 * placeholder, the loaded photo and a delayed progress spinner. setImage hides the placeholder,
 * posts the shared showProgress runnable on the spinner and starts a Picasso load. The load's
 * callback cancels that runnable and hides the spinner, whether the load succeeds or fails.
 * removeImage puts the view back into the placeholder state.
 */
package fenverio.matchstars.Uteis

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import fenverio.matchstars.R
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.image_with_progress.view.*

class ImageWithProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        // Inflating adds the layout's views as children of this FrameLayout, so the synthetic
        // references such as placeholder and userPhoto only resolve after this call.
        FrameLayout.inflate(context, R.layout.image_with_progress, this)
        placeholder.visibility = View.VISIBLE
        userPhotoProgressBar.visibility = View.GONE
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // A listener set by callers lands on the container child from the inflated layout, not on
        // this wrapper.
        container.setOnClickListener(l)
    }

    fun removeImage(){
        placeholder.visibility = View.VISIBLE
        userPhoto.visibility = GONE
        userPhotoProgressBar.visibility = View.GONE
    }

    // Kept as one field so the instance posted in setImage is the same one that removeCallbacks
    // later cancels; a fresh lambda would not match.
    private val showProgress = Runnable {
        userPhotoProgressBar.visibility = View.VISIBLE
        userPhotoProgressBar.animate()
    }

    fun setImage(url: String) {
        placeholder.visibility = GONE
        // The spinner appears only after 200 ms, so loads that finish sooner don't flash it: the
        // load's end takes back the pending show.
        userPhotoProgressBar.postDelayed(showProgress, 200)
        userPhoto.visibility = View.VISIBLE

        // Radius 24 and margin 0, in pixels.
        val transformation = RoundedCornersTransformation(24, 0)

        // The memory and network policies skip reading and writing the caches, so every call
        // downloads the image again.
        Picasso.with(context)
            .load(url)
            .fit()
            .centerCrop()
            .transform(transformation)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            .into(userPhoto, object : Callback {
                override fun onSuccess() {
                    userPhotoProgressBar.removeCallbacks(showProgress)
                    userPhotoProgressBar.visibility = View.GONE
                }

                override fun onError() {
                    userPhotoProgressBar.removeCallbacks(showProgress)
                    userPhotoProgressBar.visibility = View.GONE
                }
            })
    }
}
