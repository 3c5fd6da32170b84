/*
 * Provides a centered update dialog with a title, body text and confirm/cancel buttons.
 * createDialog applies the style and layout, and setTitle, setContent and addClickListener then
 * find views inside that layout and return the dialog for chaining. Each button calls the matching
 * listener method, if one is set, and then dismisses the dialog. Because these setters look up
 * views in the layout, they work only after createDialog has set the content view.
 */
package com.jalbebex.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.moli.R;

public class CustomUpdateDialog extends Dialog {
    
    private String _title = "";
    
    private String _content = "";
    
    private View _cancelView;
    
    private View _sureView;
    
    private TextView _titleView;
    
    private TextView _contentView;
    
    private ClickListener _listener;
    
    protected CustomUpdateDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustomUpdateDialog(Context context) {
        super(context);
    }
    
    public CustomUpdateDialog(Context context, int theme) {
        super(context, theme);
    }
    
    /**
     * 得到自定义的更新对话框
     * @param context an instance of Context
     * @return an instance of CustomUpdateDialog
     */
    public static CustomUpdateDialog createDialog(Context context){
        // The CustomProgressDialog style supplies the theme.
        CustomUpdateDialog dialog = new CustomUpdateDialog(context,R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.update_dialog);
        // Changes the gravity field of the window's existing attributes object to center the
        // dialog.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return dialog;
    }
    
    /**
     * Set a new title
     *  
     * @param title
     * @return self
     */
    public CustomUpdateDialog setTitle(String title) {
        // findViewById returns null unless update_dialog is the content view, as createDialog sets
        // it.
        TextView tv = (TextView)findViewById(R.id.update_title);
        tv.setText(title);
        return this;
    }
    
    /**
     * Set content view text
     *  
     * @param content
     * @return self
     */
    public CustomUpdateDialog setContent(String content) {
        TextView tv = (TextView)findViewById(R.id.update_content);
        tv.setText(content);
        return this;
    }
    
    /**
     * Add click listener
     * @param listener
     * @return self
     */
    public CustomUpdateDialog addClickListener(final ClickListener listener) {
        // The click handlers use the listener parameter captured here. A null listener still lets
        // both buttons dismiss the dialog.
        _listener = listener;
        findViewById(R.id.update_sure).setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSure();
                        }
                        // The dialog closes after the callback, whatever the callback does.
                        CustomUpdateDialog.this.dismiss();
                    }
        });
        
        findViewById(R.id.update_cancel).setOnClickListener(
                new android.view.View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        CustomUpdateDialog.this.dismiss();
                    }
        });
        return this;
    }
    
    /**
     * Click listener
     */
    public interface ClickListener { 
        void onSure();
        void onCancel();
    }
}
