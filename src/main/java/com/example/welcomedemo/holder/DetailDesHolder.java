/*
 * Shows an app description collapsed to a fixed seven-line height and animates it between that
 * height and its full height each time the layout is tapped. refreshView sets the text, the click
 * listener and the collapsed height. Each click calls expand, which walks up the parents to the
 * enclosing ScrollView and picks start and end heights from the expanded flag. It then runs a 100
 * ms ValueAnimator that resizes the text view and scrolls the ScrollView on every frame. The arrow
 * icon is swapped only when the animation ends. Both measuring methods take the width from
 * mContent's last measure pass, so they rely on the view having been laid out.
 */
package com.example.welcomedemo.holder;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DetailDesHolder extends BaseHolder<AppInfo> implements OnClickListener{
    
    @ViewInject(R.id.des_content)
    private TextView mContent;
    
    @ViewInject(R.id.des_layout)
    private RelativeLayout mLyout;
    
    @ViewInject(R.id.des_arrow)
    private ImageView mArrow;
    
    ScrollView scrollView;
    
    /**
     * False means collapsed. expand flips it before the animation starts, so onAnimationEnd reads
     * the new state when it picks the arrow.
     */
    boolean expanded;

    public DetailDesHolder(Context mContext) {
        super(mContext);
    
    }
    

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.detail_des, null);
        // Fills the @ViewInject fields from the inflated view, which refreshView needs before it
        // touches them.
        ViewUtils.inject(this,view);
        
        
        return view;
    }

    @Override
    public void refreshView(AppInfo data) {
        //将获取的数据显示出来
        mContent.setText(data.getInfo());
        
        //点击事件
        mLyout.setOnClickListener(this);
        
        //初始化要显示的文本的长度
        LayoutParams layoutParams = mContent.getLayoutParams();
        // The collapsed height depends only on the width and the seven-line limit, not on the
        // text, so short text still gets the full seven-line height.
        layoutParams.height = getShortMeasureHeight();
        mContent.setLayoutParams(layoutParams);
        
        
        // The arrow is set to the collapsed look to match the collapsed height just applied.
        mArrow.setImageResource(R.drawable.arrow_down);
        
    }
    
    /**
     * 
     * <p>描述: 计算展开后全部文本的高度</p>
     */
    public int getLongMeasureHeight(){
        /*测量 wrap content wrap content*/
        
        //获取自定义容器的宽度
        int measuredWidth = mContent.getMeasuredWidth();
        //将容器的高度设置为wrap_content
        mContent.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
        //用限制的宽度和未知的高度：
        int width = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the full text take all the height it needs.
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        
        //开始测量
        mContent.measure(width, height);
        
        
        // As a side effect, mContent's layout params are left at WRAP_CONTENT height. expand then
        // overrides that height through the animator on the first frame.
        return mContent.getMeasuredHeight();
        
        
    }
    
    /**
     * 
     * <p>描述:全文高度量出的时候有一个问题 现需要量出前7行的文本高度 </p>
     */
    public int getShortMeasureHeight(){
        //重新创建一个textview，用它来量取
        TextView textView = new TextView(mContext);
        // The measuring view has no text, so its height comes only from the 14dip size, the seven
        // lines and its default padding.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        textView.setMaxLines(7);
        // setLines fixes the height at exactly seven lines, and setMaxLines alone would let empty
        // text measure shorter.
        textView.setLines(7);
        
        /*测量 wrap content wrap content*/
        
        //获取自定义容器的宽度
        int measuredWidth = mContent.getMeasuredWidth();
        
        //用限制的宽度和未知的高度：
        int width = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        // AT_MOST caps the result at 1000 px, and seven lines normally stay below that cap.
        int height = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        
        //开始测量
        textView.measure(width, height);
        
        
        return textView.getMeasuredHeight();
        
        
    }
    
    @Override
    public void onClick(View v) {
        // Each tap toggles between collapsed and expanded.
        expand();
        
    }

    /**
     * 
     * <p>描述: 可以取到scroolview</p>
     */
    public ScrollView getScrollView(View v) {
        // Recurses up the hierarchy until it meets a ScrollView. It returns null once a parent is
        // not a ViewGroup, such as at the top of the view tree.
        ViewParent parent = v.getParent();
        
        ScrollView scrollView = null;
        
        if (parent instanceof ViewGroup) {
            ViewGroup viewgroup = (ViewGroup) parent;
            
            if (viewgroup instanceof ScrollView) {
                scrollView = (ScrollView) viewgroup;
            }else {
                // Continues the search from this group's own parent.
                scrollView = getScrollView(viewgroup);
            }
            
            
        }
        return scrollView;
    }
    
    /**
     * 
     * <p>描述: 根据状态 动态展开</p>
     */
    @TargetApi(11)
    private void expand() {
        // Looked up again on every tap and stored in the field that the update listener reads.
        scrollView = getScrollView(mLyout);
        int start, end;
        if (!expanded) {
            expanded=true;
            start = getShortMeasureHeight();
            // Example: with a collapsed height of 280 and a full height of 900, expanding runs
            // from 280 to 1150, and the next tap collapses from 1150 to 280.
            end = getLongMeasureHeight()+250;

        }else {
            expanded=false;
            // Collapsing starts where expanding ended, the full height plus the 250 extra.
            start = getLongMeasureHeight()+250;
            end = getShortMeasureHeight();
        }
        
        // The same params object is changed on every frame and handed back to mContent.
        LayoutParams layoutParams = mContent.getLayoutParams();
        
        //ValueAnimator帮助类 生成指定区间的整数的变化值
        ValueAnimator va=ValueAnimator.ofInt(start,end);
        //监听动画执行时的回调方法
        va.addUpdateListener(new AnimatorUpdateListener() {
            //int变化时候 回调方法
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //现在自定义控件的高度，最终是控件的高度在变化
                layoutParams.height = (Integer)animation.getAnimatedValue();
                // Setting the params again requests a new layout, so the changed height takes
                // effect on this frame.
                mContent.setLayoutParams(layoutParams);
                //如果动画改变了  容器高度动态变化 之后肯定重新请求
                //值得变相替代其实是动态的设置scroll的滚动高度
                
              scrollView.scrollTo(0, scrollView.getMeasuredHeight());
            }

        }); 
        //动画的监听
        va.addListener(new AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                //动画结束后再切换箭头
                if (expanded) {
                    // expanded already holds the state after the toggle, so up means the text is
                    // now open.
                    mArrow.setImageResource(R.drawable.arrow_up);
                } else {
                    mArrow.setImageResource(R.drawable.arrow_down);
                }
                
               
                
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        // Short duration, so the resize and the scrolling finish almost at once.
        va.setDuration(100);
        va.start();
    }
}
