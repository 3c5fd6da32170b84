/*
 * Binds one AppInfo to an app header row: icon, name, size in M, introduction, formatted download
 * count, up to three type tags and a download label. The downloaded-id list is read once in the
 * constructor and reused on every refresh. The tag fields are handled as a fixed array of three,
 * which are filled in order and then hidden.
 */
package com.example.welcomedemo.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.utils.FileUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DetailInfoHolder extends BaseHolder<AppInfo> {
    //icon
    @ViewInject(R.id.home_item_IconIV)
    private ImageView mIcon;
    //title
    @ViewInject(R.id.home_item_TitleTv)
    private TextView mTitle;
    //size
    @ViewInject(R.id.home_item_app_file_size_tv)
    private TextView mSize;
    //downcount
    @ViewInject(R.id.home_item_app_down_count_tv)
    private TextView mDownCount;
    //type_1
    @ViewInject(R.id.home_item_tag_1)
    private TextView mType1;
    //type_2
    @ViewInject(R.id.home_item_tag_2)
    private TextView mType2;
    //type_3
    @ViewInject(R.id.home_item_tag_3)
    private TextView mType3;
    
    //content
    @ViewInject(R.id.home_item_ContentInfoTV)
    private TextView mInfo;
    
    //down
    @ViewInject(R.id.main_app_item_customProgresBar)
    private ImageView mDown;
    
  //down
    @ViewInject(R.id.main_app_item_customProgresBar_text)
    private TextView mDownText;

    public DetailInfoHolder(Context mContext) {
        super(mContext);
        // Read once, so later refreshes compare against this snapshot of downloaded ids.
        downids = FileUtils.getDownArrayId(mContext);
    }
    
    private String[] downids;


    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.dialog_app_item, null);
        ViewUtils.inject(this,view);
        return view;
    }

    @Override
    public void refreshView(AppInfo data) {
        String imgrul = "http://api.example/app/"+data.getImage();
        // The icon URL is the fixed prefix followed by the app's image path.
        bitmapUtils.display(mIcon, imgrul);
        
        mTitle.setText(data.getName());
        
        mSize.setText("大小:"+data.getSize()+"M");
        
        mInfo.setText(data.getIntroduct());
        //下载的人数
        Double downLoadNum = data.getDownLoadNum();
        // FileUtils turns the raw count into display text.
        String downloadNumAdd = FileUtils.DownloadNumAdd(downLoadNum);
        mDownCount.setText(String.valueOf(downloadNumAdd));
        //将type拆解
        String[] typearr = data.getType().split(",|;");

        //最多三个标签 分别获取3个TextView
       
        TextView[] tvArr = new TextView[]{mType1,mType2,mType3};
        //显示有的标签
        for (int i = 0; i < typearr.length && i < tvArr.length; i++) {
            // Example: a type of "game;puzzle" splits into two entries, so tags 1 and 2 get text
            // and become visible. Any entries past the third are ignored by the bound on tvArr.
            TextView tx = tvArr[i];
            tx.setText(typearr[i]);
            tx.setVisibility(View.VISIBLE);
        }
        
        // Starts at the first unused tag. INVISIBLE hides the tag but keeps its space in the row.
        // With three or more entries, nothing is hidden.
        for (int i = typearr.length; i < 3; i++) {
            TextView tx = tvArr[i];
            tx.setVisibility(View.INVISIBLE);
        }
        
        // The label changes only when the id is in the downloaded list. Otherwise it keeps the
        // text it already has.
        if (FileUtils.isExists(downids, data.getId().toString())) {
            mDownText.setText("查看");
        }
        
    }
}
