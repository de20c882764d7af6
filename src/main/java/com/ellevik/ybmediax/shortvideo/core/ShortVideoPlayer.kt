/*
 * A lightweight handle that ties one owner key to the shared manager and forwards each call under
 * that key. Many handles share one player, and only the handle that called play last can control
 * it. Calling release ends this owner's claim and frees the player once no owners remain.
 */
package com.ellevik.ybmediax.shortvideo.core

import android.content.Context

import androidx.media3.ui.PlayerView

import com.ellevik.ybmediax.shortvideo.listener.ShortVideoStateListener
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem

class ShortVideoPlayer(private val ownerKey: String) {
    fun play(
        context: Context,
        playerView: PlayerView,
        item: ShortVideoItem<*>,
        autoPlay: Boolean,
        listener: ShortVideoStateListener?
    ) {
        ShortVideoManager.get().play(context, ownerKey, playerView, item, autoPlay, listener)
    }

    fun pause() {
        ShortVideoManager.get().pause(ownerKey)
    }

    fun resume() {
        ShortVideoManager.get().resume(ownerKey)
    }

    fun release() {
        ShortVideoManager.get().releaseOwner(ownerKey)
    }
}
