/*
 * Media3 renderers factory that turns extension renderers on and enables decoder fallback, then
 * keeps extension renderers out of video. In EXTENSION_RENDERER_MODE_ON, extension renderers are
 * added alongside the platform ones. Decoder fallback lets playback try a lower-priority decoder
 * when the first one fails to initialize.
 */
package com.Brileren.supremoplay;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

public final class LiveTvRenderersFactory extends DefaultRenderersFactory {
    public LiveTvRenderersFactory(Context context) {
        super(context);
        // Set in the constructor, so the mode is in place before this factory builds any
        // renderers.
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        setEnableDecoderFallback(true);
    }

    /**
     * All other arguments pass through unchanged, so codec selection, decoder fallback and the
     * video joining time still follow the caller.
     */
    @Override // androidx.media3.exoplayer.DefaultRenderersFactory
    public void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                                    boolean enableDecoderFallback, Handler handler, VideoRendererEventListener videoRendererEventListener,
                                    long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        // EXTENSION_RENDERER_MODE_OFF switches extension renderers off for video only, overriding
        // the constructor's mode. Audio and other renderers keep it.
        super.buildVideoRenderers(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF, mediaCodecSelector,
                enableDecoderFallback, handler, videoRendererEventListener, allowedVideoJoiningTimeMs, out);
    }
}
