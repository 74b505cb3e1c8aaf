/*
 * Base fragment that builds one loading dialog in onCreate for subclasses to show and dismiss
 * around work; Back can cancel it but a touch outside cannot.
 */
package app.course.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenririx.panda.R;

public class LoadingFragment extends Fragment {

    public ProgressDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity(), R.style.CustomDialog);
        progressDialog.setMessage(getResources().getString(R.string.app_progress));
        progressDialog.setCancelable(true);//设置是否可以通过点击Back键取消
        progressDialog.setCanceledOnTouchOutside(false);//设置在点击Dialog外是否取消Dialog进度条
    }

}
