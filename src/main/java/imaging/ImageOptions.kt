package imaging

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** Glide options for images the app makes itself (QR codes): kept in memory only, fitted to the view. */
object ImageOptions {
    fun defaults(): RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter()
}
