/*
 * Describes one playable short video, assembled through Builder. The builder rejects an empty id
 * or url when it is created, and optional fields are set by chained calls. build then copies the
 * builder's current values into this immutable object, so later builder changes don't affect a
 * source already built.
 */
package com.ellevik.ybmediax.shortvideo.model

/**
 * A short-video source item.
 *
 * 短视频源
 */
class ShortVideoSource private constructor(builder: Builder) {

    /** Short-video ID.
     * 短视频 ID
     */
    val id: String

    /** Short-video link.
     * 短视频链接
     */
    val url: String

    /** Short-video width in pixels.
     * 短视频宽度 px
     */
    val width: Int

    /** Short-video height in pixels.
     * 短视频高度 px
     */
    val height: Int

    /** Short-video title.
     * 短视频标题
     */
    val title: String

    /** Short-video author.
     * 短视频作者
     */
    val author: String

    /** Short-video cover.
     * 短视频封面
     */
    val coverUrl: String?

    /** Short-video media type.
     * 短视频媒体格式
     */
    val mediaType: ShortVideoMediaType

    init {
        id = builder.id
        url = builder.url
        width = builder.width
        height = builder.height
        title = builder.title
        author = builder.author
        coverUrl = builder.coverUrl
        // An explicitly set type wins. A null type, whether never set or passed as null, falls
        // back to parsing the URL, so "a/clip.MP4" becomes MP4.
        mediaType = builder.mediaType ?: ShortVideoMediaType.parse(builder.url)
    }

    companion object {
        /**
         * Create a short-video source builder.
         * 创建短视频源 Builder
         */
        @JvmStatic
        fun builder(id: String, url: String): Builder = Builder(id, url)
    }

    /**
     * Short-video source builder.
     *
     * 短视频源 Builder
     */
    class Builder(internal val id: String, internal val url: String) {

        /**
         * These are the values used when no setter is called: size 0×0, empty title and author, no
         * cover, and a null media type meaning infer from the URL.
         */
        internal var width = 0
        internal var height = 0
        internal var title = ""
        internal var author = ""
        internal var coverUrl: String? = null
        internal var mediaType: ShortVideoMediaType? = null

        init {
            // require throws IllegalArgumentException at builder creation, so an empty id or url
            // never reaches build.
            require(id.isNotEmpty()) { "id is empty." }
            require(url.isNotEmpty()) { "url is empty." }
        }

        /**
         * Set the short-video size in pixels.
         * 设置短视频尺寸，单位 px
         */
        fun size(width: Int, height: Int) = apply {
            // Width and height are stored as given, with no range check, so zero or negative sizes
            // pass through to the source.
            this.width = width
            this.height = height
        }

        /**
         * Set the short-video title.
         * 设置短视频标题
         */
        fun title(title: String?) = apply { this.title = title.orEmpty() }

        /**
         * Set the short-video author.
         * 设置短视频作者
         */
        fun author(author: String?) = apply { this.author = author.orEmpty() }

        /**
         * Set the short-video cover.
         * 设置短视频封面
         */
        fun coverUrl(coverUrl: String?) = apply { this.coverUrl = coverUrl }

        /**
         * Set the short-video media type.
         * 设置短视频媒体格式
         */
        fun mediaType(mediaType: ShortVideoMediaType?) = apply { this.mediaType = mediaType }

        /**
         * Create a short-video source.
         * 创建短视频源
         */
        fun build(): ShortVideoSource = ShortVideoSource(this)
    }
}
