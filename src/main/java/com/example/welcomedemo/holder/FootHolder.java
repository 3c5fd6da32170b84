/*
 * Foot bar for an app page. Its label reads 查看 when the app id is in the downloaded-id list read
 * at construction, and its arrow closes the Activity passed to the constructor.
 */
package com.example.welcomedemo.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.utils.FileUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FootHolder extends BaseHolder<AppInfo> {
    
    @ViewInject(R.id.foot_down_tv)
    private TextView mDown;
    
    @ViewInject(R.id.foot_arow_tv)
    private TextView mArow;
    private Activity ac;
    public FootHolder(Context mContext,Activity ac) {
        super(mContext);
        downids = FileUtils.getDownArrayId(mContext);
        this.ac = ac;
    }
    
    private String[] downids;

    private View footView;

    @Override
    public View initView() {
        footView = View.inflate(mContext, R.layout.main_foot_bar, null);
        ViewUtils.inject(this,footView);
        return footView;
    }

    @Override
    public void refreshView(AppInfo data) {
        if (FileUtils.isExists(downids, data.getId().toString())) {
            mDown.setText("查看");
        }
    }
    
    /**
     * Bound by xUtils during ViewUtils.inject in initView, so the handler works only after
     * initView has run.
     */
    @OnClick(R.id.foot_arow_tv)
    public void arow(View v){
        ac.finish();
    }
}
