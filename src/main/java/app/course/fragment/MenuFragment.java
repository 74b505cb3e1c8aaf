/*
 * Menu screen whose three image buttons open the contact, privacy policy and terms screens. After
 * layout, the menu panel is moved down so it starts partway into the footer image's height.
 */
package app.course.fragment;

import app.util.DeviceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenririx.panda.R;
import com.fenririx.panda.ui.activity.ContactUsActivity;
import com.fenririx.panda.ui.activity.PrivacyPolicyActivity;
import com.fenririx.panda.ui.activity.TermsServiceActivity;

public class MenuFragment extends LoadingFragment implements View.OnClickListener {

    public TextView titleView;
    public ImageView footerImage, contactImage, privacyImage, termsImage;
    public LinearLayout menuLayout;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_menu, container, false);
        initViews(contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Must run after inflation because every lookup reads from contentView.
     */
    public final void initViews(View contentView) {
        titleView = contentView.findViewById(R.id.menu_title);
        DeviceUtils.setTypeface(getActivity(), titleView);
        menuLayout = contentView.findViewById(R.id.lay_menu);
        footerImage = contentView.findViewById(R.id.img_footer);
        // Posted so the footer has a measured height. The top margin is 0.8665 of it, truncated by
        // the int cast: a 600px footer gives 519px. The side margins are 22dp each. The cast
        // requires menuLayout's parent to be a RelativeLayout.
        footerImage.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
                params.setMargins(DeviceUtils.dp2px(getActivity(), 22), (int) (footerImage.getHeight() * 0.8665), DeviceUtils.dp2px(getActivity(), 22), 0);
                menuLayout.setLayoutParams(params);
            }
        });
        contactImage = contentView.findViewById(R.id.img_contact);
        // The fragment listens on all three images, and onClick tells them apart by view id.
        contactImage.setOnClickListener(this);
        privacyImage = contentView.findViewById(R.id.img_privacy);
        privacyImage.setOnClickListener(this);
        termsImage = contentView.findViewById(R.id.img_terms);
        termsImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three images fall through without starting anything.
        switch (v.getId()) {
            case R.id.img_contact:
                startActivity(new Intent(getActivity(), ContactUsActivity.class));
                break;
            case R.id.img_privacy:
                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
                break;
            case R.id.img_terms:
                startActivity(new Intent(getActivity(), TermsServiceActivity.class));
                break;
        }
    }

}
