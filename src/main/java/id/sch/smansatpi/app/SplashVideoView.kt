/*
 * Plays a raw video resource once, muted, on a TextureView, cropping it to fill the view at its
 * own aspect ratio. play stores the resource and callback, and preparation starts at once if the
 * surface exists, otherwise in onSurfaceTextureAvailable. The callback runs once, at the first
 * rendered frame or on a player error. The player is released when the surface is destroyed or the
 * view is detached.
 */
package id.sch.smansatpi.app

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

class SplashVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    private val textureView = TextureView(context)
    private var mediaPlayer: MediaPlayer? = null
    private var videoResource: Int? = null
    private var onFirstFrame: (() -> Unit)? = null
    private var videoWidth = 0
    private var videoHeight = 0

    init {
        setBackgroundColor(context.getColor(R.color.smansa_navy))
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.surfaceTextureListener = this
    }

    fun play(resourceId: Int, onFirstFrameRendered: () -> Unit) {
        videoResource = resourceId
        onFirstFrame = onFirstFrameRendered
        if (textureView.isAvailable) {
            textureView.surfaceTexture?.let(::prepare)
        }
    }

    private fun prepare(surfaceTexture: SurfaceTexture) {
        val resourceId = videoResource ?: return
        // Starting a new preparation first stops and frees any earlier player, so a second play
        // call or a recreated surface does not leave the old one running.
        release()

        val afd = resources.openRawResourceFd(resourceId)
        val player = MediaPlayer()
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        val surface = Surface(surfaceTexture)
        player.setSurface(surface)
        surface.release()
        player.isLooping = false
        player.setVolume(0f, 0f)
        player.setOnVideoSizeChangedListener { _, width, height ->
            videoWidth = width
            videoHeight = height
            applyCenterCrop()
        }
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onFirstFrame?.invoke()
                // Clearing the callback makes it fire at most once, even if an error follows.
                onFirstFrame = null
            }
            false
        }
        player.setOnPreparedListener { playerReady ->
            videoWidth = playerReady.videoWidth
            videoHeight = playerReady.videoHeight
            applyCenterCrop()
            playerReady.start()
        }
        // Returning true marks the error as handled, so no completion callback follows; the
        // first-frame callback still runs so the caller is not left waiting.
        player.setOnErrorListener { _, _, _ ->
            onFirstFrame?.invoke()
            onFirstFrame = null
            true
        }
        player.prepareAsync()
        mediaPlayer = player
    }

    private fun applyCenterCrop() {
        // Does nothing until both the video size and the view size are known, and runs again
        // whenever either changes.
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return
        // The larger ratio makes the video cover the view. Because the TextureView already
        // stretches content to its bounds, the matrix scales by scaled size over view size around
        // the centre: a 1080x1920 view with a 1920x1080 video gives scale 1.78, size 3413x1920,
        // x-scale 3.16 and y-scale 1.
        val scale = maxOf(width / videoWidth.toFloat(), height / videoHeight.toFloat())
        val scaledWidth = videoWidth * scale
        val scaledHeight = videoHeight * scale
        textureView.setTransform(
            Matrix().apply {
                setScale(scaledWidth / width, scaledHeight / height, width / 2f, height / 2f)
            }
        )
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        applyCenterCrop()
    }

    fun release() {
        // Each step is wrapped, so a failure in one, such as stop in the wrong state, does not
        // skip the rest.
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.reset() }
            runCatching { player.release() }
        }
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        prepare(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        applyCenterCrop()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
