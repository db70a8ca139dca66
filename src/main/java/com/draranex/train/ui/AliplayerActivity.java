/*
 * Plays one course video with the Aliyun player and reports playback progress through the
 * presenter. setupViews asks the presenter to load the video for the intent's class ID, and the
 * presenter answers through playVideo. playVideo builds the VidAuth source, creates the player,
 * registers the static callback handlers and binds the TextureView surface. Those handlers share
 * the playing, needsReload, isTrial and lastSavedSeconds fields and treat the seek bar, whose
 * progress and max are in milliseconds, as the record of position. Trial mode caps the seek bar at
 * the trial length, and leaving by back or by the trial label returns RESULT_OK.
 */
package com.draranex.train.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.VidPlayerConfigGen;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.source.VidAuth;
import com.draranex.train.R;
import com.draranex.train.base.AbsBaseActivity;
import com.draranex.train.bean.http.GetVideoResp;

import java.util.LinkedHashMap;
import java.util.Map;

import contract.BridgeContract;
import contract.VideoContract;

import model.UserProfile;

import presenter.VideoPresenterImpl;

import account.AccountManager;

import util.SystemBarHelper;
import util.TimeFormatter;

/**
 * 视频播放Activity
 */
public final class AliplayerActivity extends AbsBaseActivity<VideoContract.IView, VideoContract.IPresenter>
    implements VideoContract.IView, TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Views looked up through findCachedView, keyed by resource ID; entries are only ever added
     * here, never removed.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Null until playVideo runs, which is why onDestroy and onStopTrackingTouch check it first.
     */
    public AliPlayer player;
    /**
     * Set true on the started state and false on paused or stopped; back handling and onPause only
     * stop or pause the player while it is true.
     */
    public boolean playing = false;
    /**
     * Set after a playback error or when progress reaches the seek bar max, so the next seek-bar
     * release prepares the player again before seeking; cleared on start or loop start.
     */
    public boolean needsReload = false;
    /**
     * Filled from player.getDuration() once prepared and used in milliseconds, as the division by
     * 1000 for the total-time label shows.
     */
    public long duration;//课程时长
    //上次上报的播放进度（秒）
    public int lastSavedSeconds = 0;
    /**
     * Empty until playVideo copies it from the response; every reportPlayState call sends it.
     */
    public String playUid = "";//当前的播放ID，用于状态上传
    /**
     * Once playVideo sets it nothing resets it, so onPlayerPrepared keeps the trial max and label
     * instead of the full duration.
     */
    public boolean isTrial = false;//是否在试看状态
    //是否横屏全屏
    public boolean isLandscape = false;
    /**
     * 是否隐藏播放器各种组件
     */
    public boolean controlsVisible = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_aliplayer;
    }
    @Override
    public void initData(Bundle savedInstanceState) {
        //保持屏幕不灭屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void hideSystemUi() {
        new SystemBarHelper(this).apply(View.GONE);
        Window window = getWindow();
        // Passing only the light-status-bar flag replaces the decor view's earlier UI visibility
        // flags and makes the status bar icons dark.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    @Override
    public void setupViews() {
        ((TextView) findCachedView(R.id.text_view_try_play)).setOnClickListener(this);
        //绑定课程ID
        String classId = getIntent().getStringExtra("extra_key_class_id");
        // A missing extra becomes an empty ID, which is still passed to loadVideo.
        if (classId == null) {
            classId = "";
        }
        //加载课程视频
        getPresenter().loadVideo(classId);
        ((TextView) (findCachedView(R.id.text_view_back))).setOnClickListener((View view) -> {
            onBackClick(this, view);
        });
        ((SeekBar) findCachedView(R.id.seek_bar_player)).setOnSeekBarChangeListener(this);
        ((ImageView) findCachedView(R.id.rotate_image_button)).setOnClickListener((View view) -> {
            onRotateClick(this, view);
        });

        ((TextureView) findCachedView(R.id.texture_view_player)).setOnClickListener((View view) -> {
            onVideoAreaClick(this, view);
        });
    }

    private static void onBackClick(AliplayerActivity self, View view) {
        // In landscape, back only requests portrait, and onConfigurationChanged then clears
        // fullscreen and isLandscape; otherwise the player is stopped if playing, which reports
        // code 2 through the state listener, and the activity finishes with its own intent as
        // result.
        if (self.isLandscape) {
            //如果在全屏
            self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //停止播放
            if (self.playing) {
                self.player.stop();
            }
            self.setResult(RESULT_OK, self.getIntent());
            self.finish();
        }
    }
    private static void onRotateClick(AliplayerActivity self, View view) {
        // Requests landscape, then requests again: portrait only if the current orientation is
        // undefined, otherwise landscape again, so from portrait a tap ends in a landscape
        // request.
        self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        self.setRequestedOrientation(self.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_UNDEFINED ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    private static void onVideoAreaClick(AliplayerActivity self, View view) {
        // A true controlsVisible means the bars are hidden, since hideControls sets it true, so
        // each tap switches between the two states.
        if (self.controlsVisible) {
            //原来是影藏的
            self.showControls();
        } else {
            self.hideControls();
        }
    }
    public View findCachedView(int viewId) {
        // The cache is checked first and findViewById is the fallback; a null result is returned
        // but not cached, so a later call looks it up again.
        View view = viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            if (view == null) {
                return null;
            }
            viewCache.put(viewId, view);
        }
        return view;
    }
    /**
     * 隐藏各种控件
     */
    public final void hideControls() {
        // Both bars share one 1000 ms fade-out and are set to GONE right after it starts, so they
        // stay gone once the fade ends.
        controlsVisible = true;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        ((LinearLayout) findCachedView(R.id.liner_layout_operation_bar)).startAnimation(alphaAnimation);
        ((ConstraintLayout) findCachedView(R.id.contraint_layout_title_bar)).startAnimation(alphaAnimation);
        ((LinearLayout) findCachedView(R.id.liner_layout_operation_bar)).setVisibility(View.GONE);
        ((ConstraintLayout) findCachedView(R.id.contraint_layout_title_bar)).setVisibility(View.GONE);
    }
    /**
     * 显示各种控件
     */
    public final void showControls() {
        // Mirror of hideControls with a shorter 500 ms fade-in that ends with both bars visible.
        controlsVisible = false;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        ((LinearLayout) findCachedView(R.id.liner_layout_operation_bar)).startAnimation(alphaAnimation);
        ((ConstraintLayout) findCachedView(R.id.contraint_layout_title_bar)).startAnimation(alphaAnimation);
        ((LinearLayout) findCachedView(R.id.liner_layout_operation_bar)).setVisibility(View.VISIBLE);
        ((ConstraintLayout) findCachedView(R.id.contraint_layout_title_bar)).setVisibility(View.VISIBLE);
    }
    @Override
    public VideoContract.IPresenter createPresenter() {
        return new VideoPresenterImpl();
    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(this, R.color.white);
    }

    @Override
    public void playVideo(GetVideoResp info) {
        //状态上报的唯一标识
        playUid = info.getPlayUid();

        // 配置播放源
        VidAuth vidAuth = new VidAuth();
        /**
         * 可以根据实际情况进行相关配置
         */
        VidPlayerConfigGen vidPlayerConfigGen = new VidPlayerConfigGen();
        // The encryption type rides on this config, which is the play config unless the trial
        // branch below calls setPlayConfig again.
        vidPlayerConfigGen.setEncryptType(VidPlayerConfigGen.EncryptType.AliyunVodEncryption);
        vidAuth.setPlayConfig(vidPlayerConfigGen);
        vidAuth.setVid(info.getVideoId());
        vidAuth.setPlayAuth(info.getPlayAuth());
        vidAuth.setCoverPath(info.getCoverURL());
        // Trial mode applies only when a trial length is set and differs from the full duration;
        // for example tryDuration 60 with duration 600 gives a seek bar max of 60000 ms and a
        // total-time label built from 60 seconds.
        if (info.getTryDuration() > 0 && info.getTryDuration() != info.getDuration()) {
            //试看时间大于0并且和实际课程时长不相等
            ((TextView) findCachedView(R.id.text_view_try_play)).setVisibility(View.VISIBLE);
            //支持试播
            VidPlayerConfigGen previewConfig = new VidPlayerConfigGen();
            previewConfig.setPreviewTime((int) info.getTryDuration());
            // This second setPlayConfig passes a config that sets only the preview time in whole
            // seconds.
            vidAuth.setPlayConfig(previewConfig);
            ((SeekBar) findCachedView(R.id.seek_bar_player)).setMax((int) info.getTryDuration() * 1000);
            ((TextView) findCachedView(R.id.text_view_total_time)).setText("/" +
                TimeFormatter.format((int) info.getTryDuration()));
            // Tells onPlayerPrepared to leave the trial max and label in place.
            isTrial = true;
        }
        //存储区域的配置,这里直接填写个字符串了
        vidAuth.setRegion("cn-shanghai");
        // 创建播放器
        player = AliPlayerFactory.createAliPlayer(getContext());

        CacheConfig mCacheConfig = new CacheConfig();
        //开启缓存功能
        mCacheConfig.mEnable = true;
        //能够缓存的单个文件最大时长。超过此长度则不缓存
        mCacheConfig.mMaxDurationS = 100;
        //缓存目录的位置
        mCacheConfig.mDir = getCacheDir().getAbsolutePath();
        //缓存目录的最大大小。超过此大小，将会删除最旧的缓存文件
        mCacheConfig.mMaxSizeMB = 200;
        player.setCacheConfig(mCacheConfig);
        //开启硬解
        player.enableHardwareDecoder(true);


        //设置断点位置
        player.seekTo((long) info.getEndPosition() * 1000);
        //设置自动播放
        player.setAutoPlay(true);
        // Each listener forwards to a static handler with this activity, so the handlers reach
        // shared state through self; the state handler also gets the response so it can read the
        // trial length.
        player.setOnErrorListener((ErrorInfo errorInfo) -> AliplayerActivity.onPlayerError(this, errorInfo));
        player.setOnPreparedListener(() -> AliplayerActivity.onPlayerPrepared(this));
        player.setOnInfoListener((InfoBean bean) -> AliplayerActivity.onPlayerInfo(this, bean));
        player.setOnStateChangedListener((int newState) -> AliplayerActivity.onPlayerStateChanged(this, info, newState));
        player.setOnRenderingStartListener(AliplayerActivity::onRenderingStarted);
        // The source is set after the listeners and before prepare; with auto-play on, the player
        // starts itself once prepared, which fires the started state and its report.
        player.setDataSource(vidAuth);
        //执行准备
        player.prepare();
        //绑定显示视图
        TextureView textureView = findViewById(R.id.texture_view_player);
        textureView.setSurfaceTextureListener(this);//设置监听
        // If the texture already exists, onSurfaceTextureAvailable will not be called for it, so
        // the surface is bound here; otherwise the listener binds it when it appears.
        if (textureView.isAvailable()) {
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }


    private static void onPlayerError(AliplayerActivity self, ErrorInfo errorInfo) {
        // After showing the message the player is stopped and marked for reload, so releasing the
        // seek bar prepares it again.
        self.showToast(errorInfo.getMsg());
        self.player.stop();
        self.needsReload = true;
    }
    private static void onPlayerPrepared(AliplayerActivity self) {
        (self.findCachedView(R.id.player_loading_view)).setVisibility(View.GONE);
        // The duration is in milliseconds: outside trial mode, 125000 gives a label built from 125
        // seconds and a seek bar max of 125000.
        self.duration = self.player.getDuration();
        if (!self.isTrial) {
            ((TextView) self.findCachedView(R.id.text_view_total_time)).setText("/" +
                TimeFormatter.format((int) (self.duration / 1000)));
            ((SeekBar) self.findCachedView(R.id.seek_bar_player)).setMax((int) self.duration);
        }

        ((ImageView) self.findCachedView(R.id.play_image_button)).setOnClickListener((View view) -> {
            // The play button is wired only after preparation and toggles on playing; the state
            // listener then swaps the icon and sends the report.
            if (self.playing) {
                self.player.pause();
            } else {
                self.player.start();
            }
        });
    }
    private static void onPlayerInfo(AliplayerActivity self, InfoBean infoBean) {
        InfoCode infoCode = infoBean.getCode();
        // For position updates the extra value is the position in milliseconds, cast to int to
        // match the seek bar.
        int extraValue = (int) infoBean.getExtraValue();
        if (infoCode == InfoCode.CurrentPosition) {
            //播放进度更新
            ((SeekBar) self.findCachedView(R.id.seek_bar_player)).setProgress(extraValue);
            ((TextView) self.findCachedView(R.id.text_view_current_time)).setText(TimeFormatter.format(extraValue / 1000));
            // 首次直接更新
            if (self.lastSavedSeconds == 0 ||
                (((SeekBar) self.findCachedView(R.id.seek_bar_player)).getProgress() / 1000 - self.lastSavedSeconds >= 2)) {
                // Reports code 6 at most once per 2 whole seconds: with lastSavedSeconds 5,
                // progress 7400 gives 7 - 5 = 2, so 7 is stored and sent, while 6900 gives 1 and
                // nothing is sent; while the stored value is 0 every update reports, and after a
                // seek backwards the difference is negative until progress passes the stored
                // second by 2.
                self.lastSavedSeconds = ((SeekBar) self.findCachedView(R.id.seek_bar_player)).getProgress() / 1000;
                self.getPresenter().reportPlayState(self.playUid, 6,
                    self.lastSavedSeconds);
            }
            // Reaching the seek bar max, which is the trial end in trial mode, stops the player
            // and marks it for reload; the resulting stopped state sets the sign-up hint.
            if (((SeekBar) self.findCachedView(R.id.seek_bar_player)).getProgress() >=
                ((SeekBar) self.findCachedView(R.id.seek_bar_player)).getMax()) {
                self.player.stop();
                self.needsReload = true;
            }
        } else if (infoCode == InfoCode.LoopingStart) {
            // A loop restart means playback goes on, so no re-prepare is needed on the next seek.
            self.needsReload = false;
        }
    }
    private static void onPlayerStateChanged(AliplayerActivity self, GetVideoResp info, int newState) {
        // Code 1 is reported on start and code 2 on pause or stop, both in seconds.
        switch (newState) {
            case IPlayer.started:
                // Start clears needsReload as well, since playback is running again.
                self.playing = true;
                self.needsReload = false;
                ((ImageView) self.findCachedView(R.id.play_image_button)).setImageResource(R.drawable.icon_pause_96);
                //上传播放状态
                self.getPresenter().reportPlayState(self.playUid, 1,
                    ((SeekBar) self.findCachedView(R.id.seek_bar_player)).getProgress() / 1000);
                // In trial mode the trial label changes to show that a preview is playing.
                if (self.isTrial) {
                    ((TextView) self.findCachedView(R.id.text_view_try_play)).setText("正在试看");
                }
                break;
            // Preparation is handled by onPlayerPrepared, so this state needs nothing here.
            case IPlayer.prepared:
                break;
            case IPlayer.paused:
            case IPlayer.stopped:
                // Pause and stop share the icon change and the code 2 report; only stop goes on to
                // the hint below.
                self.playing = false;
                ((ImageView) self.findCachedView(R.id.play_image_button)).setImageResource(R.drawable.icon_play_96);
                //上传停止播放状态
                self.getPresenter().reportPlayState(self.playUid, 2,
                    ((SeekBar) self.findCachedView(R.id.seek_bar_player)).getProgress() / 1000);

                if (newState == IPlayer.stopped) {
                    // The hint is set for any non-negative trial length, so a value of 0 also gets
                    // it.
                    if (info.getTryDuration() >= 0) {
                        AccountManager accountManager = AccountManager.Companion.getInstance();
                        UserProfile user = accountManager == null ? null : accountManager.getProfile();
                        String hint = "注册后观看完整视频";
                        // A user whose tmsi parses to a number above 0 gets the enrolment hint; no
                        // account manager, no profile, a null or empty tmsi, or a value of 0 or
                        // less keeps the registration hint.
                        if (user != null && user.getTmsi() != null && user.getTmsi().length() > 0 &&
                            Long.parseLong(user.getTmsi()) > 0) {
                            hint = "报名后观看完成视频";
                        }
                        ((TextView) self.findCachedView(R.id.text_view_try_play)).setText(hint);
                    }
                }
                break;
        }
    }
    private static void onRenderingStarted() {
    }

    @Override
    public void onBackPressed() {
        //如果是横屏
        if (this.isLandscape) {
            //关闭全屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Same path as the back button: landscape only returns to portrait, otherwise playback
            // stops and the activity finishes with RESULT_OK.
            if (this.playing) {
                this.player.stop();
            }

            setResult(RESULT_OK, getIntent());
            this.finish();
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A tap on the trial label uses the same tmsi test as the stop hint: without a positive
        // value the web login page opens and this activity stays, otherwise it finishes with
        // RESULT_OK.
        if (id == R.id.text_view_try_play) {
            AccountManager accountManager = AccountManager.Companion.getInstance();
            UserProfile user = accountManager == null ? null : accountManager.getProfile();
            if (user == null || user.getTmsi() == null || user.getTmsi().length() <= 0 || Long.parseLong(user.getTmsi()) <= 0) {
                openIntent(BridgeContract.buildWebIntent(getContext(),
                    "https://app.example/vst_training_h5/pages/login/login.html",
                    "登录", "#000000", "#FFFFFF", null,
                    2), false);
            } else {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isLandscape changes only here, so it follows the orientation requests from back and
        // rotate once the new configuration arrives, along with the fullscreen flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //全屏
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
            this.isLandscape = true;
        } else {
            //非全屏
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//非全屏
            this.isLandscape = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (this.playing) {
            // The pause goes through the state listener, which swaps the icon and reports code 2
            // with the current second.
            this.player.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is still null if the video never loaded.
        if (this.player != null) {
            this.player.release();
        }
    }

    /**
     * Dragging does not move playback; the seek happens only when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds, and a null seek bar seeks to 0. The seek is reported as
        // code 4 in seconds. Before the video info has loaded there is no player to seek.
        if (this.player == null) {
            return;
        }
        int progress = (seekBar == null) ? 0 : seekBar.getProgress();
        // needsReload follows an error or the end of the seek bar, so the player is prepared again
        // before seeking.
        if (this.needsReload) {
            this.player.prepare();
        }
        // seekTo takes milliseconds, the same unit as the seek bar progress.
        this.player.seekTo(progress);
        getPresenter().reportPlayState(playUid, 4,
            progress / 1000);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The player draws into a new Surface wrapping the texture.
        this.player.setSurface(new Surface(surfaceTexture));
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        this.player.setSurface(null);//当activity destroy时,设置空surface
        return false;
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Lets the player adjust its output to the new texture size.
        this.player.surfaceChanged();
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // On every frame update the player is given a new Surface over the same texture.
        this.player.setSurface(new Surface(surfaceTexture));
    }
}
