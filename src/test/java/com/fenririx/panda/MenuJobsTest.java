/*
 * Opens the menu tab's contact, privacy and terms screens, and checks the contact screen's copy
 * button, external links and back button, and the title, text and close button of the two text
 * screens. The screens are reached through MainActivity's tabs and the detail tab's contact
 * button, using the helpers from JobsBase. assertShowsAndCloses finds the body text by searching
 * the window's whole view tree, so it does not depend on which view holds that text.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenririx.panda.ui.activity.ContactUsActivity;
import com.fenririx.panda.ui.activity.MainActivity;
import com.fenririx.panda.ui.activity.PrivacyPolicyActivity;
import com.fenririx.panda.ui.activity.TermsServiceActivity;

import org.junit.Test;

import app.course.fragment.MenuFragment;

public class MenuJobsTest extends TabsJobsBase {

    @Test
    public void menuImagesOpenContactPrivacyAndTerms() {
        MainActivity main = startApp();
        tab(main, 2);
        MenuFragment menu = main.thirdFragment;
        menu.contactImage.performClick();
        assertEquals(ContactUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.privacyImage.performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.termsImage.performClick();
        assertEquals(TermsServiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsCopiesTheAccountOpensTheLinksAndGoesBack() {
        MainActivity main = startApp();
        main.secondFragment.contactButton.performClick();
        ContactUsActivity contact = open(main, ContactUsActivity.class);
        assertEquals("Contact us", ((TextView) contact.findViewById(R.id.tv_topbar)).getText().toString());
        contact.copyButton.performClick();
        // The copied account must be the clipboard's primary clip.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("ContactAccount000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a confirmation message.
        assertEquals("Copy successfully.", message());
        contact.facebookButton.performClick();
        // Each social button starts a view intent for its link.
        assertLink(contact, "https://social.example/groups/example-group/");
        contact.telegramButton.performClick();
        assertLink(contact, "https://chat.example/example-channel");
        contact.backLayout.performClick();
        // Back finishes the contact screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void privacyAndTermsShowTheirTitleAndTextAndClose() {
        MainActivity main = startApp();
        tab(main, 2);
        main.thirdFragment.privacyImage.performClick();
        assertShowsAndCloses(open(main, PrivacyPolicyActivity.class), R.string.privacy_policy, R.string.privacy_policy_text);
        main.thirdFragment.termsImage.performClick();
        assertShowsAndCloses(open(main, TermsServiceActivity.class), R.string.terms_service, R.string.terms_service_text);
    }

    private void assertLink(Activity from, String url) {
        // The link is the data of the view intent that the screen started next.
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    private void assertShowsAndCloses(Activity screen, int title, int text) {
        TextView titleView = screen.findViewById(R.id.txtCenter);
        assertEquals(app.getString(title), titleView.getText().toString());
        assertTrue(titleView.isShown());
        // The body text may sit in any view of the window, so the whole tree is searched.
        assertTrue(shows(screen.getWindow().getDecorView(), app.getString(text)));
        screen.findViewById(R.id.btnCloseLeft).performClick();
        assertTrue(screen.isFinishing());
    }

    private boolean shows(View view, String text) {
        // A text view matches only if it is shown and its text is equal; contentEquals also
        // compares styled text.
        if (view instanceof TextView) return view.isShown() && text.contentEquals(((TextView) view).getText());
        // Views that are neither text views nor groups never match.
        if (!(view instanceof ViewGroup)) return false;
        // Searches depth first and stops at the first match.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
