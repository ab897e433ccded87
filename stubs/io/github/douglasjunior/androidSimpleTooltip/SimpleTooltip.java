/*
 * Stand-in for the Android Simple Tooltip library (io.github.douglasjunior.androidSimpleTooltip,
 * com.github.douglasjunior:android-simple-tooltip), which Maven Central does not serve. Only the
 * builder members the app calls: Builder(Context).anchorView(View).text(CharSequence)
 * .contentView(layout, textViewId).gravity(int).build().show(). It shows the text in a popup
 * anchored to the view.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final PopupWindow popupWindow;
    private final View anchorView;
    private final int gravity;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        View contentView = LayoutInflater.from(builder.context).inflate(builder.contentLayoutId, null);
        TextView textView = contentView.findViewById(builder.textViewId);
        textView.setText(builder.text);
        // No arrow toward the anchor is drawn here, while the library's tooltip shows one unless
        // told otherwise.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        // A touch on the tooltip closes it, like a touch outside.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    public void show() {
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xoff = (anchorView.getWidth() - content.getMeasuredWidth()) / 2;
        switch (gravity) {
            case Gravity.TOP:
                popupWindow.showAsDropDown(anchorView, xoff,
                        -(anchorView.getHeight() + content.getMeasuredHeight()));
                break;
            case Gravity.START:
            case Gravity.LEFT:
                popupWindow.showAsDropDown(anchorView, -content.getMeasuredWidth(),
                        -(anchorView.getHeight() + content.getMeasuredHeight()) / 2);
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                popupWindow.showAsDropDown(anchorView, anchorView.getWidth(),
                        -(anchorView.getHeight() + content.getMeasuredHeight()) / 2);
                break;
            // Gravity.CENTER, which the library places over the anchor, lands below it here, like
            // BOTTOM.
            default:
                popupWindow.showAsDropDown(anchorView, xoff, 0);
                break;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int contentLayoutId;
        private int textViewId;
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder contentView(int contentLayoutId, int textViewId) {
            this.contentLayoutId = contentLayoutId;
            this.textViewId = textViewId;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Nothing is checked here, so a missing anchor view fails only in show(), while the
         * library's build() throws IllegalArgumentException.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
