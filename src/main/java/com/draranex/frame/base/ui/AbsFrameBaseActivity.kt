/*
 * Base activity that builds the presenter, attaches the view and then assembles the screen in a
 * fixed order. That order is hideSystemUi, the bar colours, the layout, initTitleBar, initData,
 * setupViews and finally presenter.onViewCreated. Lifecycle events are forwarded to the presenter:
 * onStart, pause, saveState and, on destroy, onDestroy then detachView. One reusable
 * ProgressDialog serves the loading calls.
 */
package com.draranex.frame.base.ui

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import presenter.IPresenter
import view.IView

/**
 * Template of every screen: onCreate sets the layout, then calls initTitleBar, initData and
 * setupViews in that order, and ties the presenter to the activity's lifecycle.
 */
abstract class AbsFrameBaseActivity<V : IView<V, P>, P : IPresenter<P, V, *>> : AppCompatActivity(), IView<V, P> {

    private var presenterRef: P? = null
    private var loadingDialog: ProgressDialog? = null
    var swipeBackEnabled = true
        private set

    abstract val layoutId: Int

    abstract fun createPresenter(): P

    open fun initTitleBar() {}

    open fun initData(savedInstanceState: Bundle?) {}

    open fun setupViews() {}

    /** Returns true when the screen has sent the user elsewhere and must not build itself. */
    open fun redirectIfNotRoot(savedInstanceState: Bundle?): Boolean = false

    open fun hideSystemUi() {}

    /**
     * Zero means the bar colour is left unchanged.
     */
    open fun getStatusBarColor(): Int = 0

    open fun getNavBarColor(): Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is attached before the redirect check, so it exists for onStart, onDestroy
        // and getPresenter even when the screen redirects.
        presenterRef = createPresenter().also { it.attachView(this as V) }
        // On redirect, neither the layout nor onViewCreated happens, but the presenter still
        // receives onStart.
        if (redirectIfNotRoot(savedInstanceState)) return
        hideSystemUi()
        if (getStatusBarColor() != 0) setStatusBarColor(getStatusBarColor())
        if (getNavBarColor() != 0) window.navigationBarColor = getNavBarColor()
        setContentView(layoutId)
        initTitleBar()
        initData(savedInstanceState)
        setupViews()
        presenter.onViewCreated(this as V, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing first keeps a dialog from outliving the destroyed window.
        hideLoading()
        presenterRef?.onDestroy()
        presenterRef?.detachView()
    }

    /**
     * Valid only once onCreate has set the presenter.
     */
    override fun getPresenter(): P = presenterRef!!

    override fun getContext(): Context = this

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun setSwipeBackEnabled(enabled: Boolean) {
        swipeBackEnabled = enabled
    }

    /** Touches are ignored by the window while interaction is off. */
    fun setInteractionEnabled(enabled: Boolean) {
        if (enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    fun setStatusBarColor(color: Int) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /** A light bar colour with dark status icons. */
    @Suppress("DEPRECATION")
    fun setStatusBarDark(color: Int) {
        setStatusBarColor(color)
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /** Lets go of what the screen shows over its window. */
    fun releaseResources() {
        hideLoading()
    }

    override fun showLoading(resId: Int) = showLoading(getString(resId))

    @Suppress("DEPRECATION")
    override fun showLoading(message: String) {
        // The dialog is created once and reused, so repeated calls only change its message.
        val dialog = loadingDialog ?: ProgressDialog(this).also {
            it.setCancelable(false)
            loadingDialog = it
        }
        dialog.setMessage(message)
        // Not shown while the activity is finishing, because its window is going away.
        if (!dialog.isShowing && !isFinishing) dialog.show()
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun isLoading(): Boolean = loadingDialog?.isShowing == true

    override fun showToast(resId: Int) = showToast(getString(resId))

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
