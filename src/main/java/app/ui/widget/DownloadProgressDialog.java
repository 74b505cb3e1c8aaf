/*
 * A Dialog in the CustomDialog style with the dialog_progress layout; its bar and message views
 * are looked up once in the constructor, and setProgress and showMessage only forward values to
 * them. A touch outside the dialog does not close it.
 */
package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenririx.panda.R;

/**
 * Download dialog: a horizontal progress bar (percent) and a message line, e.g. "(2/3)" when
 * several files are fetched. The back key hides it; callers show it again while the download
 * runs.
 */
public class DownloadProgressDialog extends Dialog {

    public ProgressBar progressBar;
    public TextView messageView;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        progressBar = findViewById(R.id.dialog_progress_bar);
        messageView = findViewById(R.id.dialog_progress_message);
    }

    /**
     * Percent, 0..100.
     */
    public void setProgress(int progress) {
        // The value is passed through unchanged; the bar's own range decides how it is drawn.
        progressBar.setProgress(progress);
    }

    public void showMessage(String message) {
        messageView.setText(message);
    }
}
