/*
 * Builds and shows the prompt that offers a new version. The constructor inflates the layout,
 * fills in the version line and one text row per line of release notes, and wires both buttons, so
 * the dialog is ready before show is called. Update type "2" makes the prompt blocking: it cannot
 * be cancelled, it has no cancel button, and it stays open after the update button is pressed.
 * Pressing update reports the button id to the UpdateListener set through setListener; with no
 * listener, the press only dismisses the dialog for types other than "2".
 */
package com.zalrerel.xinke.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrerel.xinke.R;
import com.zalrerel.xinke.listener.UpdateListener;
import com.zalrerel.xinke.util.ScreenUtil;

/**
 * 软件版本升级提示对话框
 */
public class VersionUpdateDialog implements View.OnClickListener {

    private Context context;
    /**
     * Optional; onClick checks it for null before calling it.
     */
    UpdateListener listener;

    private Dialog dialog;
    private View contentView;

    private String version;
    private String content;
    private String updateType;

    private TextView versionView;
    private LinearLayout contentLayout;
    private TextView updateButton;
    private TextView cancelButton;

    private ScrollView scrollView;
    /**
     * Set only when there are release notes; it fixes the height of the scroll area.
     */
    private LinearLayout.LayoutParams scrollParams;
    private View divider;

    /**
     * The parameters are only stored, then every view is built at once: version is formatted into
     * the new_version_hint string and content is split into rows.
     */
    public VersionUpdateDialog(Context context, String version, String content, String updateType) {
        this.context = context;
        this.version = version;
        this.content = content;
        this.updateType = updateType;
        initViews();
    }

    private void initViews() {
        dialog = new Dialog(context, R.style.CommonDialogStyle);
        contentView = LinearLayout.inflate(context, R.layout.dialog_version_update, null);
        scrollView = contentView.findViewById(R.id.scrollView);
        versionView = contentView.findViewById(R.id.dialog_update_version);
        contentLayout = contentView.findViewById(R.id.dialog_update_content_ll);
        updateButton = contentView.findViewById(R.id.dialog_update_now);
        cancelButton = contentView.findViewById(R.id.dialog_update_no);
        divider = contentView.findViewById(R.id.division_view);

        versionView.setText(context.getString(R.string.new_version_hint, version));
        fillContent(contentLayout, content);
        // 类型"2"为强制更新：不可取消
        if (TextUtils.equals("2", updateType)) {
            dialog.setCancelable(false);
            cancelButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        // Both buttons share this object as their listener, and onClick tells them apart by view
        // id.
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Empty or null content adds no rows and leaves the scroll view's layout params unchanged.
     */
    private void fillContent(LinearLayout contentLayout, String content) {
        if (!TextUtils.isEmpty(content)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Splits on the newline character. Java's split drops trailing empty strings, so
            // "a\nb\n" gives two rows, while an empty line in the middle still gives a blank row.
            String[] contents = content.split("\\n");
            int color = context.getResources().getColor(R.color.color_666666);

            // Two or more rows fix the notes area at 100dp so that longer notes scroll inside it,
            // while a single row just wraps. For example, "Fix crash\nFaster start" gives two rows
            // and a 100dp box.
            if (contents.length >= 2) {
                ScreenUtil.init(context);
                scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(100.0F));
            } else {
                scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            scrollView.setLayoutParams(scrollParams);

            // Each line gets its own inflated TextView, limited to 3 lines, in the shared gray
            // color and with a 10dp gap below it.
            for (String item : contents) {
                TextView textView = (TextView) inflater.inflate(R.layout.layout_version_update_add, null);
                textView.setMaxLines(3);
                textView.setText(item);
                textView.setTextColor(color);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ScreenUtil.init(context);
                itemParams.bottomMargin = ScreenUtil.dp2px(10.0F);
                contentLayout.addView(textView, itemParams);
            }
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Any failure while attaching the content or sizing the window is logged, and the dialog is
     * then not shown.
     */
    public void show() {
        try {
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            // 宽度
            int screenWidth = ScreenUtil.getScreenWidth();
            ScreenUtil.init(context);
            // The centered dialog is 40dp narrower than the screen, which leaves 20dp on each
            // side. For example, if dp2px(40) is 120 on a 1080 px wide screen, the width is 960
            // px.
            int width = screenWidth - ScreenUtil.dp2px(40.0F);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the cancel button and after the update press for non-forced types; errors from
     * dismissing are logged, not thrown.
     */
    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_update_no:
                dismiss();
                break;

            // The listener gets the button's own id and no parameter, so one listener can tell
            // which action fired.
            case R.id.dialog_update_now:
                if (listener != null) {
                    listener.onAction(R.id.dialog_update_now, null);
                }
                // For forced updates the prompt stays open after the press; it has no cancel
                // button and is not cancellable, so only a call to dismiss closes it.
                if (!TextUtils.equals("2", updateType)) {
                    dismiss();
                }
                break;

            default:
                break;
        }
    }
}
