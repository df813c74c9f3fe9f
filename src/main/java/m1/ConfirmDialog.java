/*
 * Shows a dialog without a title bar, built from a custom layout, and forwards taps on its remove
 * and cancel buttons to a ConfirmListener.
 */
package m1;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnelor.noslink.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private Button removeButton;
    private Button cancelButton;

    private ConfirmListener listener;

    public ConfirmDialog(Context context, ConfirmListener listener) {
        super(context);

        // Window features must be requested before setContentView, and the view lookups below only
        // work once the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        setListener(listener);

        titleView = findViewById(R.id.dialog_title);
        contentView = findViewById(R.id.dialog_content);

        removeButton = findViewById(R.id.btn_remove);
        removeButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancle);
        cancelButton.setOnClickListener(this);
    }

    public void setTitleText(String titleStr) {
        titleView.setText(titleStr);
    }

    public void setRemoveButtonText(String removeStr) {
        removeButton.setText(removeStr);
    }

    public void setContentText(String contentStr) {
        contentView.setText(contentStr);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The dialog is not dismissed here, so closing it is left to the listener. A listener must
        // be set, or a tap throws NullPointerException.
        switch (view.getId()) {
        case R.id.btn_remove:
        {
            listener.onRemove();
            break;
        }
        case R.id.btn_cancle:
        {
            listener.onCancel();
            break;
        }
        }
    }

    public interface ConfirmListener {
        void onRemove();
        void onCancel();
    }
}
