/*
 * Builds full-screen feed pages entirely in code and binds item data to them, without creating or
 * starting any player. Each page stacks a zoomable media layer (a PlayerView under a cover image),
 * a bottom title and a top overlay container inside a black root. A full bind resets the page's
 * per-item state. A payload-tagged partial bind reruns only the parts that depend on the provider.
 * Attached holders are tracked so outside code can find the holder at a position and give its
 * PlayerView a player; the adapter itself only ever clears PlayerView.player. setProvider and
 * setConfig do not rebind anything, so visible pages pick up a new provider only after
 * notifyProviderChanged.
 */
package com.ellevik.ybmediax.shortvideo.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import androidx.recyclerview.widget.RecyclerView
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoFeedProvider
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.widget.ShortVideoZoomableFrameLayout
import kotlin.jvm.JvmField
import kotlin.math.abs

/**
 * Short video feed adapter.
 *
 * This adapter binds short video data only.
 *
 * It does not create ExoPlayer instances and does not start playback.
 */
internal class ShortVideoFeedAdapter(
    private val items: List<ShortVideoItem<*>>
) : RecyclerView.Adapter<ShortVideoFeedAdapter.Holder>() {

    /**
     * When null, pages get no overlay, the default title is shown and both touch listeners are
     * removed.
     */
    private var provider: ShortVideoFeedProvider? = null

    /**
     * Read at bind time for zoom enablement, and again inside each touch listener on every event,
     * so the listener always sees the latest config.
     */
    private var config = ShortVideoConfig()

    /**
     * Currently attached holders.
     */
    private val attachedHolders = mutableListOf<Holder>()

    /**
     * Only stores the reference; call notifyProviderChanged afterwards so bound pages rebuild
     * their overlay, title and gestures.
     */
    fun setProvider(
        provider: ShortVideoFeedProvider?
    ) {
        this.provider = provider
    }

    /**
     * Existing touch listeners see the new pinch flag at once, but setZoomEnabled on each
     * container changes only on its next bind.
     */
    fun setConfig(
        config: ShortVideoConfig
    ) {
        this.config = config
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder {
        val context = parent.context

        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)

            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val mediaLayer = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }

        // Only mediaLayer is scaled, so the title and overlay, which are siblings added to root,
        // stay at normal size while the video zooms.
        val zoomContainer = ShortVideoZoomableFrameLayout(context).apply {
            setTargetZoomableView(mediaLayer)
        }

        root.addView(
            zoomContainer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        zoomContainer.addView(
            mediaLayer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // The built-in controller is off because taps go to the provider; RESIZE_MODE_ZOOM fills
        // the page and crops whatever overflows the video's aspect ratio.
        val playerView = PlayerView(context).apply {
            useController = false
            applyResizeMode(
                playerView = this,
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            )
        }

        mediaLayer.addView(
            playerView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Added after the PlayerView, so it draws on top and hides the video until made invisible.
        val coverView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP

            setBackgroundColor(Color.BLACK)
        }

        mediaLayer.addView(
            coverView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        val titleView = TextView(context).apply {
            setTextColor(Color.WHITE)

            textSize = 16f

            setShadowLayer(
                4f,
                0f,
                1f,
                Color.BLACK
            )

            // Padding is converted from dp with the dp helper below; the larger bottom value lifts
            // the text off the page's lower edge.
            setPadding(
                16.dp(parent),
                8.dp(parent),
                16.dp(parent),
                24.dp(parent)
            )
        }

        root.addView(
            titleView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
        )

        // Added to root last, so it sits above the zoom container and the title.
        val overlayContainer = FrameLayout(context)

        root.addView(
            overlayContainer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        return Holder(
            itemView = root,
            zoomContainer = zoomContainer,
            playerView = playerView,
            coverView = coverView,
            titleView = titleView,
            overlayContainer = overlayContainer
        )
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int
    ) {
        val item = items[position]

        holder.item = item

        /*
         * RecyclerView reuses ViewHolders.
         *
         * Reset zoom state before binding the new item.
         */
        holder.zoomContainer.resetZoom()

        // The flag is reapplied on every bind because a recycled holder may have been bound under
        // an older config.
        holder.zoomContainer.setZoomEnabled(
            enabled = config.pinchZoomEnabled
        )

        // Detaches any player left from the holder's previous item, so a recycled page does not
        // show that item's frames; a player must be attached again from outside.
        holder.playerView.player = null

        // The cover is shown again on every full bind so a recycled page starts covered.
        holder.coverView.isVisible = true

        bindDefaultTitle(
            holder = holder,
            item = item,
            position = position
        )

        val defaultCoverResId = config.defaultCoverResId
        // A value of 0 sets no default cover image, and a recycled page drops its previous one.
        if (defaultCoverResId != 0) {
            holder.coverView.setImageResource(defaultCoverResId)
        } else {
            holder.coverView.setImageDrawable(null)
        }

        item.source.coverUrl
            ?.takeIf { url ->
                url.startsWith("android.resource://")
            }
            ?.let { url ->
                setResourceCover(
                    holder = holder,
                    coverUrl = url
                )
            }

        bindOverlay(
            holder = holder,
            item = item,
            position = position
        )

        bindGestures(
            holder = holder,
            item = item
        )
    }

    /**
     * Partial bind for provider changes.
     *
     * Rebind zoom flag, title, overlay and gesture bindings only.
     * This avoids resetting player and cover state.
     */
    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // RecyclerView may merge several payloads into this list, so the marker is searched for
        // rather than assumed to be the only entry. Player and cover state are left untouched on
        // this path.
        if (payloads.contains(PAYLOAD_PROVIDER_CHANGED)) {
            val item = items[position]

            holder.item = item

            holder.zoomContainer.setZoomEnabled(
                enabled = config.pinchZoomEnabled
            )

            bindDefaultTitle(
                holder = holder,
                item = item,
                position = position
            )

            bindOverlay(
                holder = holder,
                item = item,
                position = position
            )

            bindGestures(
                holder = holder,
                item = item
            )

            return
        }

        // An empty or unrecognised payload list falls through to the base class, which runs the
        // full two-argument bind.
        super.onBindViewHolder(
            holder,
            position,
            payloads
        )
    }

    /**
     * Rebind all items after a provider instance changes.
     */
    fun notifyProviderChanged() {
        // Skipped when the list is empty so no zero-length range is dispatched.
        if (itemCount > 0) {
            notifyItemRangeChanged(
                0,
                itemCount,
                PAYLOAD_PROVIDER_CHANGED
            )
        }
    }

    /**
     * Rebind one position after provider changes.
     */
    fun notifyProviderChanged(
        position: Int
    ) {
        // Positions outside the list are ignored, for example -1 or itemCount itself.
        if (position !in 0 until itemCount) {
            return
        }

        notifyItemChanged(
            position,
            PAYLOAD_PROVIDER_CHANGED
        )
    }

    private fun bindOverlay(
        holder: Holder,
        item: ShortVideoItem<*>,
        position: Int
    ) {
        // The provider is read once so the whole overlay bind uses a single instance, even if
        // setProvider runs during the callbacks.
        val feedProvider = provider

        // Clearing comes first so a recycled or rebound page never keeps the previous overlay.
        // With no provider, or when onCreateOverlay returns null, the container stays empty.
        holder.overlayContainer.removeAllViews()

        if (feedProvider == null) {
            return
        }

        val overlayView = feedProvider.onCreateOverlay(holder.overlayContainer)
            ?: return

        holder.overlayContainer.addView(
            overlayView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        feedProvider.onBindOverlay(
            overlay = overlayView,
            item = item,
            position = position
        )
    }

    /**
     * Bind default title only.
     */
    private fun bindDefaultTitle(
        holder: Holder,
        item: ShortVideoItem<*>,
        position: Int
    ) {
        val feedProvider = provider

        // A missing provider means the title is shown.
        val shouldShowTitle = feedProvider
            ?.shouldShowDefaultTitle(
                item = item,
                position = position
            )
            ?: true

        holder.titleView.isVisible = shouldShowTitle

        if (shouldShowTitle) {
            // The text is only written when the title is visible; a hidden title keeps whatever
            // text it had.
            holder.titleView.text =
                item.source.title + "\n" + item.source.author
        }
    }

    /**
     * Set a resource URI cover directly.
     */
    @SuppressLint("UseKtx")
    private fun setResourceCover(
        holder: Holder,
        coverUrl: String
    ) {
        // Loads the resource URI straight into the cover view with no image loader involved.
        holder.coverView.setImageURI(
            Uri.parse(coverUrl)
        )
    }

    /**
     * Bind gesture callbacks.
     *
     * This binds to both itemView and zoomContainer.
     * While pinch zoom is active (several pointers or zoomed in), events are left to the zoom container.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindGestures(
        holder: Holder,
        item: ShortVideoItem<*>
    ) {
        val feedProvider = provider

        // Both listeners are cleared because bindGestures always installs the same listener on
        // both views.
        if (feedProvider == null) {
            holder.itemView.setOnTouchListener(null)
            holder.zoomContainer.setOnTouchListener(null)
            return
        }

        val context = holder.itemView.context

        // The platform's scaled slop in pixels; motion beyond it turns a touch into a scroll or
        // drag instead of a tap.
        val touchSlop = ViewConfiguration
            .get(context)
            .scaledTouchSlop

        // A new detector is built on each bind, so its callbacks capture this bind's item and
        // provider. Installing the new listener below replaces the old one.
        val gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {

                override fun onSingleTapConfirmed(
                    event: MotionEvent
                ): Boolean {
                    feedProvider.onSingleTap(
                        view = holder.itemView,
                        event = event,
                        item = item
                    )

                    return true
                }

                override fun onDoubleTap(
                    event: MotionEvent
                ): Boolean {
                    feedProvider.onDoubleTap(
                        view = holder.itemView,
                        event = event,
                        item = item
                    )

                    return true
                }

                override fun onLongPress(
                    event: MotionEvent
                ) {
                    feedProvider.onLongPress(
                        view = holder.itemView,
                        event = event,
                        item = item
                    )
                }
            }
        )

        // These variables are captured by the single listener set on both itemView and
        // zoomContainer, so both views share one gesture state.
        var downX = 0f
        var downY = 0f
        var cancelled = false

        // Zoom takes over when pinch is enabled and either more than one finger is down or the
        // content is already scaled above 1x.
        val touchListener = View.OnTouchListener { _, event ->
            val shouldLetZoomHandle = config.pinchZoomEnabled &&
                    (event.pointerCount > 1 || holder.zoomContainer.getScaleFactor() > 1f)

            /*
             * Pinch zoom event.
             *
             * Do not consume it here. Let ShortVideoZoomableFrameLayout handle it.
             */
            if (shouldLetZoomHandle) {
                // A synthetic cancel makes the detector drop any pending tap or long press. The
                // copied event is recycled after use, and returning false leaves the event
                // unconsumed for the zoom container.
                val detectorCancelEvent = MotionEvent.obtain(event).apply {
                    action = MotionEvent.ACTION_CANCEL
                }

                gestureDetector.onTouchEvent(
                    detectorCancelEvent
                )

                detectorCancelEvent.recycle()
                cancelled = true

                return@OnTouchListener false
            }

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // Each new gesture starts uncancelled, which clears the flag set by an earlier
                    // drag or pinch.
                    cancelled = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Example: with a slop of 24 px, a touch down at (100, 100) that moves to
                    // (100, 130) gives dy = 30 > 24, so the gesture is cancelled.
                    val dx = abs(event.x - downX)
                    val dy = abs(event.y - downY)

                    /*
                     * Moved beyond the touch slop.
                     *
                     * Cancel GestureDetector and stop gesture dispatch immediately.
                     */
                    if (!cancelled && (dx > touchSlop || dy > touchSlop)) {
                        // The flag is set first, so the cancel is sent only once per gesture.
                        cancelled = true

                        val detectorCancelEvent = MotionEvent.obtain(event).apply {
                            action = MotionEvent.ACTION_CANCEL
                        }

                        gestureDetector.onTouchEvent(
                            detectorCancelEvent
                        )

                        detectorCancelEvent.recycle()
                    }
                }
            }

            // Events are fed to the detector and consumed only while the gesture can still be a
            // tap or long press. After a cancel the listener returns false, so parents such as the
            // RecyclerView can scroll.
            if (!cancelled) {
                gestureDetector.onTouchEvent(event)
            }

            !cancelled
        }

        holder.itemView.setOnTouchListener(touchListener)
        holder.zoomContainer.setOnTouchListener(touchListener)
    }

    private fun applyResizeMode(
        playerView: PlayerView,
        resizeMode: Int
    ) {
        // Looks up media3's content frame by id; if it is missing or not an
        // AspectRatioFrameLayout, the resize mode is left unchanged.
        val contentFrame = playerView.findViewById<View>(
            R.id.exo_content_frame
        )

        if (contentFrame is AspectRatioFrameLayout) {
            contentFrame.resizeMode = resizeMode
        }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)

        // The guard prevents duplicate entries if attach is reported twice for the same holder.
        if (!attachedHolders.contains(holder)) {
            attachedHolders.add(holder)
        }
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        // The player is only unhooked from the view and keeps its own playback state; whoever owns
        // the player decides whether to stop it.
        attachedHolders.remove(holder)

        /*
         * Do not stop playback here.
         *
         * Only detach PlayerView.player.
         */
        holder.playerView.player = null

        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Matches on bindingAdapterPosition, so it returns null for a position that is not attached,
     * and a holder whose position is pending an update is not matched.
     */
    fun getHolder(position: Int): Holder? {
        return attachedHolders.firstOrNull { holder ->
            holder.bindingAdapterPosition == position
        }
    }

    /**
     * Unhooks players from every attached view and forgets them; the players themselves are not
     * stopped or released here.
     */
    fun clearAttachedHolders() {
        attachedHolders.forEach { holder ->
            holder.playerView.player = null
        }

        attachedHolders.clear()
    }

    /**
     * The result is truncated toward zero; for example, 16 dp at density 2.75 gives 44.0, which
     * becomes 44 px.
     */
    private fun Int.dp(parent: ViewGroup): Int {
        val density = parent.resources.displayMetrics.density

        return (this * density).toInt()
    }

    /**
     * Holds direct references to the views built in onCreateViewHolder, so binding never needs to
     * look them up.
     */
    class Holder(
        itemView: View,
        val zoomContainer: ShortVideoZoomableFrameLayout,
        val playerView: PlayerView,
        val coverView: ImageView,
        val titleView: TextView,
        val overlayContainer: FrameLayout
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Data currently bound to this ViewHolder.
         */
        @JvmField
        var item: ShortVideoItem<*>? = null
    }

    companion object {

        /**
         * Compared with equals by payloads.contains, so both notifyProviderChanged overloads must
         * send this same constant.
         */
        private const val PAYLOAD_PROVIDER_CHANGED =
            "short_video_provider_changed"
    }
}
