/*
 * Opens the login screen under Robolectric at a fixed 480 by 800 mdpi configuration. It checks the
 * field hints and button, the toasts for empty input, and the state shown once a number is
 * refused. openLogin runs withoutMainService and builds the activity, then waits until the country
 * spinner holds more than 200 entries, so every test starts with the list loaded. The tests drive
 * the screen only through field text and clicks on the connect button.
 */
package com.dormeren.smartms.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LoginScreenTest {

    private LoginActivity mActivity;
    private Spinner mCountries;

    @Before
    public void openLogin() throws Exception {
        ScreenSupport.withoutMainService();
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The spinner whose adapter is filled with the countries.
        mCountries = mActivity.findViewById(R.id.flags_spinner);
        // the country list is read from the assets in the background
        ScreenSupport.waitFor("the countries", () -> mCountries.getAdapter() != null && mCountries.getAdapter().getCount() > 200);
    }

    @Test
    public void loginShowsItsFieldsAndButton() throws Exception {
        EditText company = mActivity.findViewById(R.id.login_company_id);
        EditText number = mActivity.findViewById(R.id.phone_number);
        Button connect = mActivity.findViewById(R.id.login_btn_ok);
        assertEquals(mActivity.getString(R.string.login_edittext_company_hint), company.getHint().toString());
        assertEquals(mActivity.getString(R.string.login_edittext_phone_hint), number.getHint().toString());
        assertEquals(mActivity.getString(R.string.login_enter), connect.getText().toString());
        // The policy string holds HTML, so it is compared after Html.fromHtml reduces it to its
        // plain text.
        assertTrue(ScreenSupport.shownTexts(mActivity.findViewById(R.id.parent)).contains(
                Html.fromHtml(mActivity.getString(R.string.login_policy)).toString()));
        // the number waits for a company id longer than 4 characters
        assertTrue(!number.isEnabled());
        // "ACME1" has five characters, one more than the limit.
        company.setText("ACME1");
        assertTrue(number.isEnabled());
        ScreenSupport.shot(mActivity, "login");
    }

    @Test
    public void emptyCompanyIdOrNumberIsRefused() {
        Button connect = mActivity.findViewById(R.id.login_btn_ok);
        // With both fields empty, the company id error comes first; the number error appears only
        // once a company id is set.
        connect.performClick();
        assertEquals(mActivity.getString(R.string.login_error_company_id_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) mActivity.findViewById(R.id.login_company_id)).setText("ACME1");
        connect.performClick();
        assertEquals(mActivity.getString(R.string.login_error_number_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongNumberIsRefusedWithTheCompanyAndNumber() throws Exception {
        ((EditText) mActivity.findViewById(R.id.login_company_id)).setText("ACME1");
        ((EditText) mActivity.findViewById(R.id.phone_number)).setText("12");
        mActivity.findViewById(R.id.login_btn_ok).performClick();

        // The expected tip is built from the number exactly as the input view formats it, not from
        // the raw "12".
        String number = ((com.dormeren.smartms.ui.view.phone.InternationalNumberInputView)
                mActivity.findViewById(R.id.input_view)).getInternationalPhoneNumber();
        String expected = Html.fromHtml(String.format(mActivity.getString(R.string.login_error_wrong_number_tip),
                "ACME1", number)).toString();
        assertEquals(expected, ((TextView) mActivity.findViewById(R.id.login_redirect_tip)).getText().toString());
        // After the refusal, the input block is hidden and the bottom buttons are shown.
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_ll_input).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.login_bottom_button_container).getVisibility());
        ScreenSupport.shot(mActivity, "login-refused");
    }
}
