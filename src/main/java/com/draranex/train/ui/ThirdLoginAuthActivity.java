/*
 * Asks the user to confirm logging in with a phone number passed by the caller, then hands the
 * confirmation to the presenter. initData wires the allow and deny buttons and copies userId,
 * phone and loginId from the launch extras into fields. onClick later passes those fields to
 * authorize, while deny just closes the screen. The title bar is hidden and the status bar made
 * transparent.
 */
package com.draranex.train.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draranex.train.R;
import com.draranex.train.base.AbsBaseActivity;

import format.PhoneUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import contract.BridgeContract;
import contract.ThirdLoginPresenter;
import contract.ThirdLoginView;

import presenter.ThirdLoginAuthPresenter;

import titlebar.TitleBar;

public final class ThirdLoginAuthActivity extends AbsBaseActivity<ThirdLoginView, ThirdLoginPresenter> implements ThirdLoginView, View.OnClickListener {

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * These start empty and are reset to empty when an extra is missing, so authorize never
     * receives null from them.
     */
    public String userId = "";
    public String phone = "";
    public String loginId = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_third_login_auth;
    }

    // 按 id 查找控件并缓存
    public View findCachedViewById(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    @Override
    public ThirdLoginPresenter createPresenter() {
        return new ThirdLoginAuthPresenter();
    }

    /**
     * Left empty because the title bar is hidden in setupViews instead.
     */
    @Override
    public void initTitleBar() {

    }

    @Override
    public void setupViews() {
        new TitleBar(this).setVisibility(View.GONE);
        setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        ((TextView) findCachedViewById(R.id.textView_allow)).setOnClickListener(this);
        ((TextView) findCachedViewById(R.id.textView_deny)).setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras the fields keep their empty defaults and the description text stays as
        // laid out.
        if (bundle != null) {
            userId = bundle.getString("userId");
            if (userId == null) {
                userId = "";
            }
            phone = bundle.getString("phone");
            if (phone == null) {
                phone = "";
            }
            loginId = bundle.getString("loginId");
            if (loginId == null) {
                loginId = "";
            }
            ((TextView) findCachedViewById(R.id.textView_desc))
                    .setText("是否将手机号" + PhoneUtil.Companion.formatPhone(phone) + "登录到示例应用");
        }
    }

    @Override
    public void showAgreement() {
        // Builds a web intent for a fixed page, title and colour pair through the shared builder
        // and opens it.
        openIntent(BridgeContract.buildWebIntent(getContext(),
                "https://app.example/vst_training_h5/pages/home/index.html", "培训",
                "#000000", "#FFFFFF", null, 2), true);
    }

    @Override
    public void onClick(View v) {
        // A null view gives a null id, which matches neither button and is ignored; allow calls
        // authorize with the stored fields, deny finishes, and any other id does nothing.
        Integer id = v == null ? null : v.getId();
        if (id == null || id != R.id.textView_allow) {
            if (id != null && id == R.id.textView_deny) {
                this.finish();
            }
        } else {
            getPresenter().authorize(this.userId, this.phone, this.loginId);
        }
    }
}
