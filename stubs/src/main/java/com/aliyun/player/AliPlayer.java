// Stand-in for the Aliyun player SDK's AliPlayer (a native renderer). It renders nothing: it keeps
// a state and a position and calls the listeners synchronously on the caller's thread. prepare()
// with a vid and play auth gets to prepared (and started with auto play); advance(ms) plays time.
package com.aliyun.player;

import android.content.Context;
import android.view.Surface;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.source.VidAuth;

public class AliPlayer implements IPlayer {
    /** Length the stand-in gives every source without a preview time. */
    public static final long SOURCE_DURATION_MS = 600_000L;

    private int state = idle;
    private long position;
    private long duration;
    private boolean autoPlay;
    private boolean renderingStarted;
    private boolean hardwareDecoder;
    private CacheConfig cacheConfig;
    private Surface surface;
    private VidAuth source;
    private OnErrorListener onErrorListener;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnStateChangedListener onStateChangedListener;
    private OnRenderingStartListener onRenderingStartListener;

    AliPlayer(Context context) {
    }

    /**
     * Only stored: nothing here reads cacheConfig or hardwareDecoder, unlike the SDK, which
     * applies them to caching and decoding.
     */
    public void setCacheConfig(CacheConfig config) {
        this.cacheConfig = config;
    }

    public void enableHardwareDecoder(boolean enable) {
        this.hardwareDecoder = enable;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setOnErrorListener(OnErrorListener l) {
        this.onErrorListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        this.onPreparedListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        this.onInfoListener = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        this.onStateChangedListener = l;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener l) {
        this.onRenderingStartListener = l;
    }

    public void setDataSource(VidAuth source) {
        this.source = source;
        changeState(initalized);
    }

    public void prepare() {
        if (source == null || isEmpty(source.getVid()) || isEmpty(source.getPlayAuth())) {
            changeState(error);
            if (onErrorListener != null) {
                onErrorListener.onError(new ErrorInfo(4001, "播放失败：缺少视频ID或播放凭证"));
            }
            return;
        }
        VidPlayerConfigGen config = source.getPlayConfig();
        duration = config != null && config.getPreviewTime() > 0
            ? config.getPreviewTime() * 1000L : SOURCE_DURATION_MS;
        position = position >= duration ? 0 : Math.max(0, position);
        renderingStarted = false;
        changeState(prepared);
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
        if (autoPlay && state == prepared) {
            start();
        }
    }

    public void start() {
        if (state != prepared && state != paused && state != completion) {
            return;
        }
        if (state == completion) {
            position = 0;
        }
        changeState(started);
        if (!renderingStarted) {
            renderingStarted = true;
            if (onRenderingStartListener != null) {
                onRenderingStartListener.onRenderingStart();
            }
        }
    }

    public void pause() {
        if (state == started) {
            changeState(paused);
        }
    }

    public void stop() {
        if (state != idle && state != stopped) {
            changeState(stopped);
        }
    }

    /** Records the position in ms; kept within the length once it is known. */
    public void seekTo(long ms) {
        // No seek-complete callback follows, unlike the SDK, which reports the end of a seek to
        // its OnSeekCompleteListener.
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
    }

    /** Frees the player: it goes back to idle and no longer calls the listeners or plays. */
    public void release() {
        onErrorListener = null;
        onPreparedListener = null;
        onInfoListener = null;
        onStateChangedListener = null;
        onRenderingStartListener = null;
        source = null;
        surface = null;
        changeState(idle);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Empty here, unlike the SDK, which updates its video output to the surface's new size.
     */
    public void surfaceChanged() {
    }

    /** Length in ms after prepare (preview time when set, else SOURCE_DURATION_MS); 0 before. */
    public long getDuration() {
        return duration;
    }

    /** For tests and drivers: the position in ms. */
    public long getCurrentPosition() {
        return position;
    }

    /** For tests and drivers: the current IPlayer state. */
    public int getState() {
        return state;
    }

    /**
     * For tests and drivers: while started, plays ms of time and reports the position
     * (InfoCode.CurrentPosition, extra value in ms). Reaching the end completes the playback.
     */
    public void advance(long ms) {
        if (state != started) {
            return;
        }
        position = Math.min(position + Math.max(0, ms), duration);
        if (onInfoListener != null) {
            onInfoListener.onInfo(new InfoBean(InfoCode.CurrentPosition, position, null));
        }
        if (state == started && position >= duration) {
            changeState(completion);
        }
    }

    private void changeState(int newState) {
        state = newState;
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(newState);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
