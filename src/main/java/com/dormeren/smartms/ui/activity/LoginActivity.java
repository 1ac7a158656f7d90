/*
 * Runs first-time sign-in. The user enters a company id and a phone number. The activity asks an
 * HTTP configuration service for the server FQDN, sends a new-account request through the bound
 * main service, and then waits for a password that arrives by SMS or by a link. Three flags are
 * set by separate asynchronous paths: FQDN received (by the HTTP task), password received (by SMS,
 * link or stored preferences) and data sync completed (by service observer actions). doLogin moves
 * on to the wizard only when all three hold and the first closed user group has arrived. Chained
 * countdown timers step the screen through error tips while the password is awaited, and
 * mCurrentStep tells back navigation which screen to undo.
 */
package com.dormeren.smartms.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.constant.ErrorCode;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.sync.observer.SMSContentObserver;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.HTTPResponseCode;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.network.http.request.HttpResponseParseHelper;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.parser.NewAccountParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.NewAccountRequest;
import com.dormeren.smartms.service.RegistrationIntentService;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.view.customfont.CustomFontButton;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.phone.InternationalNumberInputView;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.GCMUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.ServiceStatusUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = Logger.getTagForClass(LoginActivity.class);

	/**
	 * Intent extra key read in onCreate; when the extra is present, its string is shown in
	 * mErrorPrompt as soon as the form appears.
	 */
	public static final String ERROR_TIP_TEXT = "error_tip_text";

	/**
	 * Name of the query parameter that onNewIntent reads from a link URI to get the login
	 * password.
	 */
	private static final String URL_QUERY_PARAM_PASSWORD = "pw";

	/**
	 * Message code that ProvisioningSMSTimerTask posts to LoginTimerHandler when the wait for the
	 * provisioning SMS runs out.
	 */
	private static final int PROVISIONING_SMS_TIMEOUT = 1;

	// true once the first closed user group has been received; allows going
	// to WizardActivity
	private boolean mCanOpenApp = false;

	private TextView mEnterPrompt;
	private LinearLayout mInputContainer;
	private LinearLayout mBottomBtnContainer;
	private EditText mCompanyIdEdit;
	private InternationalNumberInputView mInternationalNumberInputView;
	private Button mBtnConnect;
	private CustomFontButton mBackBtn;
	private CustomFontTextView mLoginTip;
	private TextView mLoginPolicy;
	private TextView mLoginPrompt;
	private LinearLayout mRedirectContainer;
	private LinearLayout parentLayout;
	private LinearLayout mCompanyContainer;
	private LinearLayout mPhoneNumberContainer;
	private TextView mErrorPrompt;
	private TextView mLoginAuthentificationStep;
	private View mLoginStepSms;
	private View mLoginStepAuth;

	// service
	private TOTRMainService mService;
	private boolean mServiceBound = false;

	private SmartMsPreference mPreferences;

	// The task used to get the FQDN
	private GetFQDNHttpTask mFQDNTask = null;

	/**
	 * Set from the fqdn_response_received preference in entranceCheck and by GetFQDNHttpTask on a
	 * successful response. onBackPressed clears it, so the next connect asks the configuration
	 * service again.
	 */
	private boolean mIsGettedFQDN;
	/**
	 * Set when a password comes from stored preferences, a link or a matching SMS. The chained
	 * countdown timers and displayAuthStepView test it, and ResetAppDataTask clears it after
	 * erasing data.
	 */
	private boolean mIsGettedPassword;
	/**
	 * Set only when the service reports a finished sync round, and cleared by ResetAppDataTask
	 * before it starts a new sync, so stale completion cannot satisfy doLogin.
	 */
	private boolean mIsDataSyncCompleted;
	/**
	 * True from the moment a new-account request is sent until the first matching SMS arrives or
	 * the timeout fires. parseProvisioningSMS calls doLogin only while this is set, so a late SMS
	 * stores the password but does not log in.
	 */
	private boolean mIsProvisioning;
	/**
	 * Guards registerSMSObserver so that repeated calls do not register a second content observer
	 * or broadcast receiver.
	 */
	private boolean mSMSObserverRegistered;
	/**
	 * A java.util.Timer runs its task on its own thread, so the task only posts a message and the
	 * UI work happens in mLoginTimerHandler.
	 */
	private Timer mProvisioningSMSTimer;
	private ProvisioningSMSTimerTask mProvisioningSMSTimerTask;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so timeout handling can touch views.
	 */
	private final LoginTimerHandler mLoginTimerHandler = new LoginTimerHandler(this);
	private SMSContentObserver mSmsCertification;
	private BroadcastReceiver mSmsBroadcastReceiver;

	/**
	 * Set when startLogin has to wait for GCM registration. The GCM_REGISTRATION_COMPLETED action
	 * clears it and resumes startLogin once.
	 */
	private boolean mLoginWaitingForGcm = false;

	/**
	 * Holds one of the step constants below. onBackPressed uses it to choose between finishing,
	 * ignoring the press, or resetting to the input form.
	 */
	private int mCurrentStep = FIRST_LOGIN_STEP;
	private static final int FIRST_LOGIN_STEP = 0;
	private static final int CHECK_USER_INFO_STEP = 1;
	private static final int CHECK_SMS_PROVISIONING_STEP = 2;
	private static final int SERVER_ERROR_STEP = 3;
	private static final int CONTACT_SYNCHRONIZATION_STEP = 4;
	private static final int AUTHENTIFICATION_STEP = 5;

	/**
	 * First of three chained 20-second timers that tick every 2 seconds. Each tick moves to the
	 * authentication step view once a password exists. On a device without a SIM, starting at 0 s,
	 * the wrong-number tip appears at 20 s, the no-SMS tip at 40 s and the generic tip at 60 s,
	 * unless a password arrives first.
	 */
	private CountDownTimer displayAuthenticationStepCountDownTimer = new CountDownTimer(20000, 2000) {

		@Override
		public void onTick(long millisUntilFinished) {

			// displayAuthStepView only sets text, colours and visibility, so calling it on every
			// tick after the password arrives repeats the same screen.
			if(mIsGettedPassword){
				displayAuthStepView();
			}

		}

		@Override
		public void onFinish() {
			if(!mIsGettedPassword) {
				showErrorView(String.format(getResources().getString(
						R.string.login_error_wrong_number_tip),
						mCompanyIdEdit.getText().toString(),
						mInternationalNumberInputView.getInternationalPhoneNumber()));
				// Leaving CHECK_USER_INFO_STEP makes a back press return to the form and cancel
				// the remaining timers.
				mCurrentStep = CHECK_USER_INFO_STEP;
				noSmsReceiverCountDown.start();
			}
		}
	};

	/**
	 * Second timer of the chain; it is started only by the first timer's onFinish, and only when
	 * no password has arrived.
	 */
	private CountDownTimer noSmsReceiverCountDown = new CountDownTimer(20000, 2000) {

		@Override
		public void onTick(long millisUntilFinished) {

			if(mIsGettedPassword){
				displayAuthStepView();
			}

		}

		@Override
		public void onFinish() {
			if(!mIsGettedPassword) {
				showErrorView(String.format(getResources().getString(R.string.login_error_no_provisioning_sms_tip),
						mInternationalNumberInputView.getNationalPhoneNumber()));
				// The tip is formatted with the national number, while the first timer's tip uses
				// the international one.
				mCurrentStep = CHECK_SMS_PROVISIONING_STEP;
				stillHerecountDown.start();
			}
		}
	};

	/**
	 * Last timer of the chain; it starts no further timer, so after it finishes the error view
	 * stays until the user goes back.
	 */
	private CountDownTimer stillHerecountDown = new CountDownTimer(20000, 2000) {

		@Override
		public void onTick(long millisUntilFinished) {


			if(mIsGettedPassword){
				displayAuthStepView();
			}

		}

		@Override
		public void onFinish() {
			if(!mIsGettedPassword) {
				showErrorView(String.format(getResources().getString(R.string.login_error_other_tip),
						mCompanyIdEdit.getText().toString(),
						mInternationalNumberInputView.getNationalPhoneNumber()));
				// SERVER_ERROR_STEP still falls into onBackPressed's reset branch.
				mCurrentStep = SERVER_ERROR_STEP;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		Logger.i(TAG, "Enter SmartMS client application!");

		// Copies the current resource configuration with its locale set to the default locale, so
		// that later string lookups in this activity resolve against that locale.
		Configuration config = new Configuration(getResources()
				.getConfiguration());
		config.locale = Locale.getDefault();
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());

		mPreferences = SmartMsPreference.getInstance(this);

		// Check login data before starting the main activity
		if (canOpenApp()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);

			Logger.i(TAG, "Starting message conversation view ");

			finish();
			overridePendingTransition(0, 0);
		} else {
			String errorTipText = null;

			// Extras can be absent on a plain launch, so the error tip stays null and initView
			// leaves the error prompt hidden.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				errorTipText = extras.getString(ERROR_TIP_TEXT);
			}

			// initView must run before initEvent because the listeners attach to the views that
			// initView looks up; bindService runs before any login so that onServiceConnected can
			// run entranceCheck.
			initView(errorTipText);
			initEvent();
			bindService();
			// A password link that cold-starts the app arrives here, not in onNewIntent
			onNewIntent(getIntent());
		}
	}

	/**
	 * Looks up the views and sets the start screen: step indicator "1" with the SMS segment in the
	 * left colour, the registration prompt visible, bottom buttons hidden, and phone input
	 * disabled until companyIdWatcher sees a long enough company id.
	 */
	private void initView(String errorTipText) {
		mEnterPrompt = findViewById(R.id.login_tv_enter_prompt);
		mInputContainer = findViewById(R.id.login_ll_input);
		mBottomBtnContainer = findViewById(R.id.login_bottom_button_container);
		mCompanyIdEdit = findViewById(R.id.login_company_id);
		mBtnConnect = findViewById(R.id.login_btn_ok);
		mBackBtn = findViewById(R.id.login_back_btn);
		mLoginTip = findViewById(R.id.login_redirect_tip);
		mLoginPolicy = findViewById(R.id.login_policy);
		mLoginPrompt = findViewById(R.id.login_prompt);
		mErrorPrompt = findViewById(R.id.login_error_prompt);
		mRedirectContainer = findViewById(R.id.login_ll_redirect);
		mCompanyContainer = findViewById(R.id.company_id);
		mPhoneNumberContainer = findViewById(R.id.phone_number_id);
		mLoginAuthentificationStep = findViewById(R.id.login_authentication_step_text);
		mLoginStepSms = findViewById(R.id.login_step_left);
		mLoginStepAuth = findViewById(R.id.login_step_right);

		mLoginAuthentificationStep.setText(getResources().getString(
				R.string.authentication_step, "1"));
		mLoginStepSms.setBackgroundColor(getResources().getColor(
				R.color.login_step_left));
		mLoginStepAuth.setBackgroundColor(getResources().getColor(
				R.color.login_step_right));

		if (errorTipText != null) {
			mErrorPrompt.setText(errorTipText);
			mErrorPrompt.setVisibility(View.VISIBLE);
		}

		mLoginPrompt.setTextColor(getResources().getColor(R.color.black_txt));
		mLoginPrompt.setText(R.string.login_prompt);

		// The policy string is rendered as HTML; clicks on it reach this activity's onClick, which
		// opens the policy choice dialog.
		Spanned span = Html.fromHtml(getResources().getString(R.string.login_policy));
		mLoginPolicy.setText(span);

		mEnterPrompt.setText(R.string.login_registration);
		mEnterPrompt.setVisibility(View.VISIBLE);
		mBottomBtnContainer.setVisibility(View.GONE);
		mLoginTip.setText(R.string.login_redirect);

		mInternationalNumberInputView = findViewById(R.id.input_view);
		mInternationalNumberInputView.setEnabled(false);

		parentLayout = findViewById(R.id.parent);
		ViewUtil.checkKeyboardHeight(parentLayout, getApplicationContext());
	}

	private void initEvent() {
		mBtnConnect.setOnClickListener(mConnectClickListener);
		mBackBtn.setOnClickListener(mBackClickListener);
		mCompanyIdEdit.addTextChangedListener(companyIdWatcher);
		mInternationalNumberInputView.addTextChangedListener(phoneIdWatcher);
		mLoginPolicy.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// entranceCheck needs the service, so the first resume after onCreate skips it and
		// onServiceConnected runs the check instead.
		if (mService != null) {
			entranceCheck();
		}
	}

	/**
	 * A link is acted on only when all of these hold: its host equals the url_hostname resource,
	 * it carries a non-empty pw parameter, a username is already stored, and no password is stored
	 * yet. For example, with user_name set and user_pwd empty, a link with pw=abc stores "abc",
	 * marks the password received and calls startLogin.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Handle a password received in a URL link while the activity is
		// running
		if (intent != null) {
			Uri deepLinkUri = intent.getData();
			if (deepLinkUri != null) {
				Logger.d(TAG, "handle URI intent data");
				String urlIntentScheme = getResources().getString(
						R.string.url_hostname);
				String deepLinkScheme = deepLinkUri.getHost();
				if (urlIntentScheme.equals(deepLinkScheme)) {
					Logger.d(TAG, "URL received in app : "
							+ deepLinkScheme);

					SmartMsPreference mPreferences = SmartMsPreference
							.getInstance(this);
					String password = deepLinkUri
							.getQueryParameter(URL_QUERY_PARAM_PASSWORD);

					if (!StringUtil.isEmpty(password)) {
						String smsPwd = mPreferences.getString(
								"user_pwd", "");
						String username = mPreferences.getString(
								"user_name", "");

						// Username missing, discard intent
						if (StringUtil.isEmpty(username)) {
							Logger.w(TAG,
									"URL with password catched but app username is empty. Discard intent.");
						}
						// Password already set, discard intent
						else if (!StringUtil.isEmpty(smsPwd)) {
							Logger.w(TAG,
									"URL with password catched but app password is already set. Discard intent.");
						}
						// Store the password and start login
						else {
							Logger.i(TAG,
									"Store password from clicked URL link");

							mPreferences.putString("user_pwd", password);
							// Afterwards the field and the companyId preference hold the same
							// value: an empty field is filled from preferences, and a filled field
							// is saved to them.
							if (StringUtil.isEmpty(mCompanyIdEdit.getText().toString())) {
								mCompanyIdEdit.setText(mPreferences.getString("companyId", ""));
							} else {
								mPreferences.putString("companyId", mCompanyIdEdit.getText().toString());
							}

							SmartMsApplication.getInstance().refreshApplicationStatus();

							mIsGettedPassword = true;
							startLogin();
						}
					}
				}
			} else {
				Logger.d(TAG, "No URI intent received");
			}
		}
	}

	/**
	 * Starts the service explicitly when it is not running, so that it outlives this binding.
	 * mServiceBound is set right after the bind call so that onDestroy unbinds.
	 */
	private void bindService() {
		Intent intentService = new Intent(this, TOTRMainService.class);
		if (!ServiceStatusUtil.isRunningService(this, TOTRMainService.class)) {
			this.startService(intentService);
		}
		bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
		mServiceBound = true;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "Disconnect main service");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registering the observer before syncData means the completion actions of that sync
			// round reach this activity.
			mService = ((TOTRMainService.MainBinder) service).getMainService();
			Logger.d(TAG, "Binding main service succeeds");

			mService.registerObserver(mActionObserver);
			entranceCheck();

			mService.syncData();
		}
	};

	/**
	 * Reacts to service events. Both the closed-user-group insert and the native contacts sync
	 * mark data sync as complete and retry doLogin, but only the closed-user-group event sets
	 * mCanOpenApp and persists first_cug. A contacts completion alone therefore never opens the
	 * wizard.
	 */
	private ActionObserver mActionObserver = new ActionObserver() {
		@Override
		public void onChanged(int key, Object value) {
			switch (key) {
			case Action.INSERT_CUG_COMPLETED:
			case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
				if (key == Action.INSERT_CUG_COMPLETED) {
					Logger.d(TAG, "INSERT_CUG_COMPLETED");
					mCanOpenApp = true;
					mPreferences.putBoolean("first_cug", mCanOpenApp);
					Logger.d(
							TAG,
							"First closed user group received data sync round completed, allow to open the app");
				} else {
					Logger.d(TAG, "Contacts sync completed");
				}

				mIsDataSyncCompleted = true;
				doLogin();
				break;
			case Action.CLOSE_ALL_ACTIVITY:
				Logger.i(TAG,
						"Close current activity by Service notification");
				finish();
				break;
			case Action.GCM_REGISTRATION_COMPLETED:
				// An empty registration id after completion is treated as a network failure and
				// replaces the form with the connection error screen.
				String gcmRegId = SmartMsPreference.getInstance(LoginActivity.this)
						.getString("gcm_reg_id", "");

				if (!StringUtil.isEmpty(gcmRegId)) {
					mBtnConnect.setEnabled(true);
					if (mLoginWaitingForGcm) {
						mLoginWaitingForGcm = false;
						startLogin();
					}
				} else {
					displayNetworkNotAvailable();
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Lors de la saisie, supprime le style d'erreur, si affiché
	 */
	private TextWatcher companyIdWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mCompanyContainer.setBackgroundResource(android.R.color.transparent);
			mCompanyIdEdit.setBackgroundResource(R.drawable.selector_edit_style);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// The phone input is enabled only for a trimmed company id longer than four
			// characters: "ABCD" keeps it disabled, "ABCDE" enables it, and deleting back to four
			// characters disables it again.
			if (mCompanyIdEdit.getText().toString().trim().length() > 4)
				mInternationalNumberInputView.setEnabled(true);
			else
				mInternationalNumberInputView.setEnabled(false);
		}
	};

	/**
	 * Lors de la saisie, supprime le style d'erreur, si affiché
	 */
	private TextWatcher phoneIdWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mPhoneNumberContainer.setBackgroundResource(android.R.color.transparent);
			mLoginPrompt.setTextColor(getResources().getColor(R.color.black_txt));
			mLoginPrompt.setText(R.string.login_prompt);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener mConnectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The SIP connection is reset before every connect attempt, so a retry does not reuse
			// the previous connection state.
			if (mService != null)
				mService.resetSipConnection();

			clickConnect();
		}
	};

	/**
	 * Restores the form the same way as onBackPressed's reset branch, but leaves mIsGettedFQDN
	 * untouched, so the next connect may skip the configuration request.
	 */
	View.OnClickListener mBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			displayAuthenticationStepCountDownTimer.cancel();
			noSmsReceiverCountDown.cancel();
			stillHerecountDown.cancel();

			mEnterPrompt.setText(R.string.login_registration);
			mEnterPrompt.setVisibility(View.VISIBLE);
			mBottomBtnContainer.setVisibility(View.GONE);
			mLoginTip.setText(R.string.login_redirect);
			handleFailView();

		}
	};

	/**
	 * Validates in order: empty company id, empty number, then number validity; each failure shows
	 * its own error and stops. A valid number is replaced by the normalized form from the validity
	 * pair. A company id that differs from the stored one triggers a full data reset, which calls
	 * startLogin itself on success. Otherwise, a username that differs from the new number leads
	 * to a reset decision before login.
	 */
	private void clickConnect() {
		String number = mInternationalNumberInputView.getInternationalPhoneNumber();
		String companyId = mCompanyIdEdit.getText().toString().trim();

		CommonUtil.hideSoftInput(this);

		if (StringUtil.isEmpty(companyId)) {
			// The company field error style is drawn on its container, and the edit text
			// background is made transparent so the error frame shows; companyIdWatcher puts the
			// normal style back on the next keystroke.
			mCompanyIdEdit.setBackgroundResource(R.drawable.transparent);
			mCompanyContainer.setBackgroundResource(R.drawable.error_login_style);
			Toast.makeText(this, R.string.login_error_company_id_empty, Toast.LENGTH_SHORT).show();

			Logger.d(TAG, "clickConnect : number is empty");
		} else if (StringUtil.isEmpty(number)) {
			mPhoneNumberContainer.setBackgroundResource(R.drawable.error_login_style);
			Toast.makeText(this, R.string.login_error_number_empty, Toast.LENGTH_SHORT).show();

			Logger.d(TAG, "clickConnect : number is empty");

		} else {
			// Check if phone number is valid
			String countryCodeISO = mInternationalNumberInputView.getCountryCodeISO();
			String countryCode = mInternationalNumberInputView.getCountryCode();
			Pair<Boolean, String> isValidPhoneNumberPair = PhoneNumberUtil.checkPhoneNumberValidityForLogin(LoginActivity.this, number, countryCodeISO,
					countryCode);

			boolean isPhoneNumberValid = isValidPhoneNumberPair.first;

			// If phone number is not valid display standard error
			if (!isPhoneNumberValid) {
				Logger.d(TAG, "User typed invalid phone number (" + number + ")");
				showErrorView(String.format(getResources().getString(
						R.string.login_error_wrong_number_tip),
						mCompanyIdEdit.getText().toString(),
						mInternationalNumberInputView.getInternationalPhoneNumber()));

			}
			// If phone number is valid replace it by fixed international number
			else {
				String fixedInternationalNumber = isValidPhoneNumberPair.second;
				mInternationalNumberInputView.setFixedInternationalNumber(fixedInternationalNumber);

				String companyIdStored = mPreferences.getString("companyId", "");
				// An empty stored id means no earlier login, so there is nothing to erase. For
				// example, stored "ABC12" and typed "XYZ34" start ResetAppDataTask, while stored
				// "" and typed "XYZ34" go straight on.
				if (!companyIdStored.equals("") && !companyId.equals(companyIdStored)) {
					ResetAppDataTask task = new ResetAppDataTask();
					task.execute();
				}
				else {
					// The escalating tip timers run only on devices without a SIM.
					if (!CompatibilityUtil.isDeviceWithSim(this)) {
						displayAuthenticationStepCountDownTimer.start();
					}

					String usernameInMemory = mPreferences.getString("user_name", "");
					String internationalNumber = PhoneNumberUtil.getInternationalNumber(LoginActivity.this, fixedInternationalNumber);
					// A differing stored username means another account's data is present. With
					// enable_force_reset_on_new_account, the user may keep the data (cancel logs
					// in directly) or go on to the erase confirmation; without it, the erase
					// confirmation is shown directly.
					if (!StringUtil.isEmpty(usernameInMemory) && !usernameInMemory.equals(internationalNumber)) {
						boolean forceResetActivated = mPreferences.getBoolean("enable_force_reset_on_new_account", false);
						if (forceResetActivated) {
							AlertDialog dialog = DialogUtil.getStandardDialog(LoginActivity.this, R.string.reserve_data_dialog_title,
									R.string.reserve_data_dialog_content, R.string.reserve_data_dialog_positive, R.string.reserve_data_dialog_negative,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogUtil.DIALOG_OK:
													confirmAccountReset(false);
													break;
												case DialogUtil.DIALOG_CANCEL:
													startLogin();
													dialog.dismiss();
													break;
												default:
													break;
											}
										}
									});
							dialog.show();
						} else {
							confirmAccountReset(true);
						}
					} else {
						startLogin();
					}
				}
			}
		}
	}

	/**
	 * Steps in order: GCM registration must exist, then the SIM subscriber id must be set, then
	 * the auth step view is shown. After that it requests the FQDN if unknown, otherwise logs in
	 * if a password exists, otherwise sends a new-account request. When the GCM id is missing, it
	 * registers in the background and returns; the GCM completion action calls this method again.
	 */
	private void startLogin() {
		// Terminal not registered to GCM
		if (!checkGCMRegistrationStatus()) {
			// Retry GCM registration
			registerGCMInBackground();
			mLoginWaitingForGcm = true;
		} else {
			if (!NetworkManager.getInstance(this).setSubscriberId()) {
				Logger.e(TAG, "SIM serial number is null on this mobile");
				Toast.makeText(this, R.string.login_error_sim_error, Toast.LENGTH_SHORT).show();
				handleFailView();
				return;
			}

			displayAuthStepView();

			Logger.d(TAG, "startLogin : mIsGettedFQDN = " + mIsGettedFQDN);

			// Send GetFQDN HTTP Request
			if (!mIsGettedFQDN) {
				if (!NetworkManager.getInstance(this).smsImSendingAvailable()) {
					handleFailView();
					// Show network unavailable dialog
					NetworkManager.getInstance(this).showNoNetworkDialog(this);
				} else {
					// After a successful configuration response, GetFQDNHttpTask overwrites
					// current_fqdn, so later requests start from the address returned last instead
					// of the default.
					String url = SmartMsPreference.getInstance(this).getString("current_fqdn",
							SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
					mFQDNTask = new GetFQDNHttpTask();
					mFQDNTask.execute(url);
				}
			}
			// Password already received
			else if (mIsGettedPassword) {
				doLogin();
			}
			// Send NewAccount SIP Request
			else {
				Logger.d(TAG, "New account from startLogin");
				newAccount(false);
			}
		}
	}

	/**
	 * The flag only selects the dialog title. Continue starts ResetAppDataTask, which restarts
	 * login on success; cancel just closes the dialog and leaves the form as it is.
	 */
	void confirmAccountReset(boolean confirmation) {
		int resId;
		if (confirmation)
			resId = R.string.erase_data_dialog_title;
		else
			resId = R.string.global_confirm_title;
		AlertDialog dialog = DialogUtil.getStandardDialog(LoginActivity.this, resId,
				R.string.erase_data_dialog_content, R.string.global_continue, R.string.global_negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogUtil.DIALOG_OK:
								ResetAppDataTask task = new ResetAppDataTask();
								task.execute();
								break;
							case DialogUtil.DIALOG_CANCEL:
								dialog.dismiss();
								break;
							default:
								break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * Check if device is properly registered to Google Cloud Messages service
	 * 
	 * @return true : terminal is registered to Google Cloud Messages; false :
	 *         terminal isn't registered
	 */
	private boolean checkGCMRegistrationStatus() {
		boolean isGCMAvailable = false;

		// Check device for Play Services APK.
		if (GCMUtil.checkPlayServices(this)) {
			String regid = SmartMsPreference.getInstance(this).getString(
					"gcm_reg_id", "");

			if (StringUtil.isEmpty(regid)) {
				Logger.d(TAG, "Registration id is empty.");
			}
			else {
				isGCMAvailable = true;
			}
		} else {
			Logger.w(TAG, "No valid Google Play Services APK found.");
			displayGcmNotAvailable();
		}

		return isGCMAvailable;
	}

	/**
	 * Hides every input and the connect button and shows only the GCM error text, so the user
	 * cannot start another attempt from this screen.
	 */
	private void displayGcmNotAvailable() {
		mErrorPrompt.setVisibility(View.VISIBLE);
		mErrorPrompt.setText(R.string.gcm_id_error);

		mCompanyIdEdit.setVisibility(View.GONE);
		mInternationalNumberInputView.setVisibility(View.GONE);
		mLoginPrompt.setVisibility(View.GONE);
		mLoginPolicy.setVisibility(View.GONE);
		mEnterPrompt.setVisibility(View.GONE);
		mBtnConnect.setVisibility(View.GONE);
	}

	/**
	 * Same screen layout as displayGcmNotAvailable but with the connection error text; it is shown
	 * when GCM registration completes without an id.
	 */
	private void displayNetworkNotAvailable() {
		mErrorPrompt.setVisibility(View.VISIBLE);
		mErrorPrompt.setText(R.string.login_error_connection);

		mCompanyIdEdit.setVisibility(View.GONE);
		mInternationalNumberInputView.setVisibility(View.GONE);
		mLoginPrompt.setVisibility(View.GONE);
		mLoginPolicy.setVisibility(View.GONE);
		mEnterPrompt.setVisibility(View.GONE);
		mBtnConnect.setVisibility(View.GONE);
	}

	/**
	 * Sends the new-account request through the service. user_name is written before the request,
	 * so a failure still leaves the typed number stored. confirm is true only after the user
	 * accepted the device-id dialog, and on success it persists do_auth_confirmation. The
	 * provisioning SMS wait starts just before sending, unless the install was marked as having no
	 * SIM.
	 */
	private void newAccount(final boolean confirm) {
		if (!NetworkManager.getInstance(this).smsImSendingAvailable()) {
			handleFailView();
			// Show network unavailable dialog
			NetworkManager.getInstance(this).showNoNetworkDialog(this);
		} else {
			String deviceId = CommonUtil.getDeviceId(this);
			String internalNumber = mInternationalNumberInputView.getFixedInternationalNumber();
			Logger.d(LoginActivity.TAG, "User typed phone number : " + internalNumber);

			String intlNumber = PhoneNumberUtil.getInternationalNumber(LoginActivity.this, internalNumber);

			// Write phone number in application preferences
			mPreferences.putString("user_name", intlNumber);

			Logger.d(LoginActivity.TAG, "User typed phone number (" + internalNumber + "), store as username (" + intlNumber + ")");

			NewAccountRequest newAccountRequest = new NewAccountRequest(this,
					deviceId, confirm);

			ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>() {

				@Override
				public void onSuccessed(String s) {
					Logger.d(TAG, "s : " + s);

					if (confirm)
						mPreferences.putBoolean("do_auth_confirmation", true);
					// An empty success body means no mail step is needed. Otherwise the body is
					// read as a JSON map: IsSubscriberEmail true with a non-empty EmailSentTo
					// shows the subscriber mail step, IsSubscriberEmail false shows the
					// administrator mail step.
					if (StringUtil.isEmpty(s)) {
						Logger.d(TAG, "New account success");
					} else {
						Gson gson = new Gson();
						Map<String, Object> newAccountSuccessResponse = gson
								.fromJson(s, Map.class);
						if (newAccountSuccessResponse != null
								&& newAccountSuccessResponse.size() != 0) {
							boolean isEmailSentToSubscriber = (Boolean) newAccountSuccessResponse
									.get("IsSubscriberEmail");
							if (isEmailSentToSubscriber) {
								String emailSentTo = (String) newAccountSuccessResponse
										.get("EmailSentTo");

								if (!StringUtil.isEmpty(emailSentTo)) {
									displayMailAuthStepView(emailSentTo);

								}

							} else {
								displayAdminMailAuthStepView();
							}
						}
					}
					String countryCodeISO = mInternationalNumberInputView.getCountryCodeISO();

					if (!StringUtil.isEmpty(countryCodeISO)) {
						mPreferences.putString("local_country_iso", countryCodeISO);
					}


					// Start data synchronization
					if (mService != null)
						mService.syncData();

					/*
					 * Set last updated Date for Closed User Group search to 0;
					 * i.e no date.
					 */
					mPreferences.putString(
							"ClosedUserGroupsTimestamp",
							"0");
				}

				@Override
				public void onFailed(String s) {


					// Every failure first stops listening for the SMS and cancels its timeout, so
					// no later message can log in.
					stopWaitingForProvisionningSms();

					if ("NUMBER_NOT_ALLOWED".equals(s)) {
						Logger.e(TAG, "Login phone number invalid!");
						Toast.makeText(LoginActivity.this,
								R.string.login_phone_number_error,
								Toast.LENGTH_SHORT).show();

						showErrorView(String.format(getResources().getString(
								R.string.login_error_wrong_number_tip),
								mCompanyIdEdit.getText().toString(),
								mInternationalNumberInputView.getInternationalPhoneNumber()));

						cancelAllTimer();
					} else if ("BAD_DEVICEID".equals(s)) {
						Logger.w(TAG, "Login phone number alread registers on another device");
						// Returns before handleFailView, so the waiting screen stays behind the
						// confirmation dialog; confirming sends the request again with confirm set
						// to true.
						showConfirmBadDeviceId();

						return;
					} else if ("UPDATE_CLIENT".equals(s)) {
						Logger.w(TAG, "Need to update client version");
						SmartMsPreference.getInstance(LoginActivity.this)
								.putBoolean(
										"need_version_update",
										true);

						if (mService != null)
							mService.showUpdateClientDialog();
					} else {
						// Unrecognised failure strings go to the service's authentication failure
						// handling. UPDATE_CLIENT is the only branch that leaves the countdown
						// timers running.
						cancelAllTimer();

						if (mService != null)
							mService.handleFailedAuthentification(s);
					}

					handleFailView();
				}

				@Override
				public void onError(BaseRequest request, int errorCode) {
					stopWaitingForProvisionningSms();

					// Every error code ends with the same timeout toast and a return to the form;
					// the switch only changes the log line.
					switch (errorCode) {
					case ErrorCode.NETWORK_SIP_TIMEOUT:
						Logger.e(TAG, "SIP communication time out");
						break;
					default:
						Logger.e(TAG, "onError default");
						break;
					}
					Toast.makeText(LoginActivity.this,
							R.string.network_timeout, Toast.LENGTH_SHORT).show();

					handleFailView();
				}
			};

			NewAccountParser parser = new NewAccountParser();

			RequestHolder<String, String> requestHolder = new RequestHolder<String, String>(
					newAccountRequest, netCallBack, parser);

			// Wait for the provisioning SMS unless installed without SIM card
			boolean noSimInstallation = SmartMsPreference.getInstance(this).getBoolean(
					"no_sim_card_installation", false);
			if (!noSimInstallation) {
				startWaitingForProvisionningSms();
			}

			mService.sendNetMessage(requestHolder);
			// Set after handing the request to the service, so the timeout handler or a matching
			// SMS can clear it.
			mIsProvisioning = true;
		}
	}

	private void cancelAllTimer() {
		displayAuthenticationStepCountDownTimer.cancel();
		noSmsReceiverCountDown.cancel();
		stillHerecountDown.cancel();
	}

	/**
	 * Needs data sync, password and FQDN together. onAccountRegistered runs each time all three
	 * hold, even before the first closed user group, but the wizard opens only when mCanOpenApp is
	 * set. For example, if contacts sync completes first, the account is registered and the screen
	 * stays; the later closed-user-group event calls this again and opens WizardActivity.
	 */
	private void doLogin() {
		if (mIsDataSyncCompleted && mIsGettedPassword && mIsGettedFQDN) {
			mService.onAccountRegistered();

			if (mCanOpenApp) {
				Intent intent = new Intent(LoginActivity.this, WizardActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				this.finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * Cancels any earlier timer, so only one timeout is ever pending. The login_timeout resource
	 * is in seconds and is multiplied to milliseconds, so 60 schedules the task after 60000 ms.
	 */
	private void startWaitingForProvisionningSms() {
		if (mProvisioningSMSTimer != null) {
			mProvisioningSMSTimer.cancel();
			mProvisioningSMSTimer.purge();
			mProvisioningSMSTimer = null;
		}

		registerSMSObserver();

		mProvisioningSMSTimer = new Timer();
		mProvisioningSMSTimerTask = new ProvisioningSMSTimerTask();

		int timeout = getResources().getInteger(R.integer.login_timeout);
		Logger.d(TAG, "Set timeout for receiving provisionning SMS to " + timeout + " seconds");
		mProvisioningSMSTimer.schedule(mProvisioningSMSTimerTask, timeout * 1000);
	}

	private void stopWaitingForProvisionningSms() {
		unregisterSMSObserver();

		cancelSmsProvisioningTimer();
	}

	/**
	 * Cancels only the timeout and leaves the SMS observers registered; parseProvisioningSMS and
	 * the FQDN success path use it once the password is already known.
	 */
	private void cancelSmsProvisioningTimer() {
		if (mProvisioningSMSTimer != null) {
			mProvisioningSMSTimer.cancel();
			mProvisioningSMSTimer = null;
		}
	}

	/**
	 * Restores state from preferences and decides whether to log in without user input. No SIM
	 * disables connect. Otherwise a direct login needs a stored password, a non-empty company
	 * field and a stored username. A stored username whose SIM subscriber id cannot be set shows
	 * the SIM-changed error and stops. On a fresh form the company field is usually empty, so a
	 * direct login mostly follows a link that filled it.
	 */
	private void entranceCheck() {
		Logger.d(TAG, "call to entranceCheck method");

		boolean directLogin = true;

		// Check if SIM card is not in the device
		if (!NetworkManager.getInstance(this).checkSimCardAvailability()) {
			Logger.i(TAG, "Disable register : SIM card not available");

			mErrorPrompt.setVisibility(View.VISIBLE);
			mErrorPrompt.setText(R.string.login_error_no_sim);

			mBtnConnect.setEnabled(false);
		}
		// SIM card available in device
		else {
			String pwd = mPreferences.getString("user_pwd", "");
			Logger.d(TAG, "entranceCheck : password set = " + !StringUtil.isEmpty(pwd));
			if (StringUtil.isEmpty(pwd)) {
				// password empty
				directLogin = false;
			} else if (StringUtil.isEmpty(mCompanyIdEdit.getText().toString())) {
				directLogin = false;
			}

			// The password flag is restored even when a direct login is not possible, so a later
			// connect can go straight to doLogin once the FQDN is known.
			if (!StringUtil.isEmpty(pwd)) {
				mIsGettedPassword = true;
			}

			String username = mPreferences.getString("user_name", "");
			mIsGettedFQDN = mPreferences.getBoolean("fqdn_response_received",
					false);

			Logger.d(TAG, "entranceCheck : username = " + username);
			if (StringUtil.isEmpty(username)) {
				directLogin = false;
			} else {
				// SIM card does not match the one already used
				if (!NetworkManager.getInstance(this).setSubscriberId()) {
					mErrorPrompt.setVisibility(View.VISIBLE);
					mErrorPrompt.setText(R.string.login_error_sim_changed);

					return;
				}

				// Pre-fills the phone field with the stored username formatted for display.
				String formattedNumber = PhoneNumberUtil.getDisplayFormattedNumber(this, username);
				mInternationalNumberInputView.setNationalPhoneNumber(formattedNumber);
			}

			if (directLogin) {
				startLogin();
			} else {
				// Missing login data: show update dialog if a client update is required
				boolean needVersionUpdate = mPreferences.getBoolean("need_version_update", false);
				if (needVersionUpdate && mService != null)
					mService.showUpdateClientDialog();
			}
		}
	}

	/**
	 * Positive sends the new-account request again with confirm set to true, which asks the server
	 * to accept this device; exit finishes the activity.
	 */
	private void showConfirmBadDeviceId() {
		AlertDialog dialog = DialogUtil.getStandardDialog(LoginActivity.this, R.string.global_confirm_title, R.string.confirm_authentication_content,
				R.string.global_positive, R.string.global_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogUtil.DIALOG_OK:
								Logger.d(TAG, "New account by ConfirmBadDeviceId");
								newAccount(true);
								dialog.dismiss();
								break;
							case DialogUtil.DIALOG_CANCEL:
								LoginActivity.this.finish();
								break;
							default:
								break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * Listens on two channels at once: a content observer on stored SMS and an SMS_RECEIVED
	 * receiver with the highest priority. Both pass message bodies to parseProvisioningSMS. The
	 * registered flag makes the method idempotent until unregisterSMSObserver runs.
	 */
	private void registerSMSObserver() {
		if (!mSMSObserverRegistered) {
			mSMSObserverRegistered = true;

			mSmsCertification = new SMSContentObserver(this,
					Looper.getMainLooper());
			mSmsCertification
					.registerObserver(new SMSContentObserver.SMSCertificationListener() {

						@Override
						public void onNewSMS(SmsMessage sms) {

							Logger.d(TAG, "SMS observed by SMSObserver");

							String body = sms.getBody();
							parseProvisioningSMS(body);
						}
					});

			// SMS broadcast receiver used during the login process

			IntentFilter filter = new IntentFilter();
			filter.setPriority(Integer.MAX_VALUE);
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");

			mSmsBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.d(TAG, "received SMS during login");
					// Each PDU is decoded and matched on its own, and abortBroadcast runs only for
					// a body that yields a password, so receivers with lower priority still get
					// other messages.
					Object[] pdus = (Object[]) intent.getExtras().get("pdus");
					for (Object pdu : pdus) {
						android.telephony.SmsMessage smsMessage = android.telephony.SmsMessage.createFromPdu((byte[]) pdu);
						String messageBody = smsMessage.getMessageBody();
						if (parseProvisioningSMS(messageBody)) {
							abortBroadcast();
						}
					}
				}
			};
			registerReceiver(mSmsBroadcastReceiver, filter);

		}

	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is logged and ignored.
	 */
	private void unregisterSMSObserver() {
		if (mSMSObserverRegistered && mSmsCertification != null) {
			mSMSObserverRegistered = false;

			mSmsCertification.unregisterObserver();
			mSmsCertification = null;

			try{
				unregisterReceiver(mSmsBroadcastReceiver);
			}
			catch (IllegalArgumentException e){
				Logger.w(TAG,"SMS broadcast receiver is not registered");
			}

			mSmsBroadcastReceiver = null;
		}
	}

	/**
	 * Returns true only when the body matches the password pattern. The last capturing group is
	 * taken as the password; with no groups, groupCount is 0 and the whole match is used. The
	 * password and the current company field are stored, the timeout is cancelled only if the FQDN
	 * is already known, and doLogin runs only while a new-account request is pending.
	 */
	private boolean parseProvisioningSMS(String smsBody) {
		boolean isProvisioningSMSReceived = false;
		if (smsBody != null) {
			Pattern pattern = Pattern.compile(BaseConstant.SMS_PASSWORD_REGEX);
			Matcher matcher = pattern.matcher(smsBody);

			if (matcher.find()) {
				String password = matcher.group(matcher.groupCount());
				mPreferences.putString("user_pwd", password);
				mIsGettedPassword = true;

				mPreferences.put("companyId", mCompanyIdEdit.getText().toString());

				SmartMsApplication.getInstance().refreshApplicationStatus();
				if (mIsGettedFQDN)
					cancelSmsProvisioningTimer();

				if (mIsProvisioning) {
					Logger.d(TAG, "Received provisionning SMS content. Try to login");

					mIsProvisioning = false;
					doLogin();
				} else {
					Logger.w(TAG,
							"Received provisionning SMS content after timeout");
				}

				isProvisioningSMSReceived = true;
			}
		}

		return isProvisioningSMSReceived;
	}

	/**
	 * App starting condition checking :
	 *
	 * <ol>
	 * <li>condition 1: The SIM card is currently installed ;</li>
	 * <li>condition 2: password and username are set ;</li>
	 * <li>condition 3: launched from an external source, or the first CUG
	 * arrived and the SIM card is the same as the previous login;</li>
	 * </ol>
	 *
	 * @return <ul>
	 *         <li><b>True</b> : all conditions are true, direct to
	 *         MainActivity;</li>
	 *         <li><b>False</b> : stay on LoginActivity;</li>
	 *         </ul>
	 */
	private boolean canOpenApp() {
		boolean canOpenApp = false;

		// Check if SIM card not installed
		if (!NetworkManager.getInstance(this).checkSimCardAvailability()) {
			Logger.d(TAG, "Can't open app : SIM card is not available");
		} else {
			String password = mPreferences.getString("user_pwd", "");
			if (TextUtils.isEmpty(password)) {
				Logger.d(TAG, "Can't open app : no password");
			} else {
				String username = mPreferences.getString("user_name", "");
				if (TextUtils.isEmpty(username)) {
					Logger.d(TAG, "Can't open app : no username");
				} else {
					if (isExternalEntranceSource()) {
						Logger.d(TAG, "Can open app: LoginActivity launched from external link when user "
								+ "already identified");
						canOpenApp = true;
					} else if (!mCanOpenApp) {
						Logger.d(TAG, "Can't open app : CUG Not Received");
					} else {
						if (!NetworkManager.getInstance(this).setSubscriberId()) {
							Logger.d(TAG, "Can't open app : SIM card changed or SIM information not available");
						} else {
							// Update local login status
							SmartMsApplication.getInstance().refreshApplicationStatus();

							canOpenApp = true;
						}
					}
				}
			}
		}

		return canOpenApp;
	}

	/**
	 * Check intent extra if application has been opened as from internal or
	 * external application
	 *
	 * @return <b>True</b> if activity opened through an external application
	 */
	private boolean isExternalEntranceSource() {
		boolean isExternal = false;

		Intent loginActivityIntent = getIntent();
		Bundle bundle = loginActivityIntent.getExtras();
		if (bundle != null) {
			int intentSourceType = bundle.getInt("extra_intent_source", 0);

			// 1 : opened from inside the app
			if (intentSourceType == 1) {
				Logger.d(TAG, "isExternalEntranceSource = Come from internal app");
			} else {
				Logger.d(TAG, "isExternalEntranceSource = Come from external app");
				isExternal = true;
			}
		} else {
			Logger.d(TAG, "isExternalEntranceSource = Come from external app");
			isExternal = true;
		}

		return isExternal;
	}

	/**
	 * Register to Google Play Service through service
	 */
	private void registerGCMInBackground() {
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * Replaces the input form with the redirect area and bottom buttons, and renders the given tip
	 * as HTML. It does not change mCurrentStep; callers set it.
	 */
	private void showErrorView(String errorMsgTip) {
		mRedirectContainer.setVisibility(View.VISIBLE);
		mEnterPrompt.setText(getResources().getString(
				R.string.login_authentication_title));
		mEnterPrompt.setVisibility(View.VISIBLE);

		mBottomBtnContainer.setVisibility(View.VISIBLE);
		Spanned span = Html.fromHtml(errorMsgTip);
		mLoginTip.setText(span);
		mInputContainer.setVisibility(View.GONE);
	}

	/**
	 * Before a password exists, shows step "1" with the wait prompt and sets
	 * AUTHENTIFICATION_STEP. Once it exists, shows step "2" with the two step colours swapped and
	 * the synchronisation message, and sets CONTACT_SYNCHRONIZATION_STEP, which makes back presses
	 * do nothing.
	 */
	private void displayAuthStepView() {
		mInputContainer.setVisibility(View.GONE);


		mBottomBtnContainer.setVisibility(View.GONE);

		Spanned span;

		if(mIsGettedPassword){

			mLoginAuthentificationStep.setText(getResources().getString(
					R.string.authentication_step, "2"));
			mEnterPrompt.setText(getResources().getString(
					R.string.login_authentication_title));
			mLoginStepSms.setBackgroundColor(getResources().getColor(
					R.color.login_step_right));
			mLoginStepAuth.setBackgroundColor(getResources().getColor(
					R.color.login_step_left));

			span = Html.fromHtml(getResources().getString(
					R.string.synchronisation_message_waiting));

			mCurrentStep = CONTACT_SYNCHRONIZATION_STEP;

		}else {

			mLoginAuthentificationStep.setText(getResources().getString(
					R.string.authentication_step, "1"));
			mEnterPrompt
					.setText(getResources().getString(R.string.login_wait));
			mLoginStepSms.setBackgroundColor(getResources().getColor(
					R.color.login_step_left));
			mLoginStepAuth.setBackgroundColor(getResources().getColor(
					R.color.login_step_right));
			span = Html.fromHtml(getResources().getString(R.string.login_redirect));

			mCurrentStep = AUTHENTIFICATION_STEP;

		}

		mLoginTip.setText(span);
		mEnterPrompt.setVisibility(View.VISIBLE);
		mRedirectContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * Shown when the server reports that it mailed the subscriber. The back button is shown so the
	 * user can return to the form; the tip embeds the address it was sent to.
	 */
	private void displayMailAuthStepView(String emailSentTo) {
		mInputContainer.setVisibility(View.GONE);


		mBottomBtnContainer.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);

		mLoginAuthentificationStep.setText(getResources().getString(
				R.string.authentication_step, "1"));
		mEnterPrompt.setText(getResources().getString(
				R.string.login_authentication_title));
		mLoginStepSms.setBackgroundColor(getResources().getColor(
				R.color.login_step_left));
		mLoginStepAuth.setBackgroundColor(getResources().getColor(
				R.color.login_step_right));
		Spanned span = Html.fromHtml(getResources().getString(
				R.string.login_validation_mail, emailSentTo));

		mCurrentStep = AUTHENTIFICATION_STEP;

		mLoginTip.setText(span);
		mEnterPrompt.setVisibility(View.VISIBLE);
		mRedirectContainer.setVisibility(View.VISIBLE);



	}

	/**
	 * Same step-1 layout as the subscriber mail view, with a fixed administrator mail tip instead
	 * of an address.
	 */
	private void displayAdminMailAuthStepView() {
		mInputContainer.setVisibility(View.GONE);


		mBottomBtnContainer.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);

		mLoginAuthentificationStep.setText(getResources().getString(
				R.string.authentication_step, "1"));
		mEnterPrompt.setText(getResources().getString(
				R.string.login_authentication_title));
		mLoginStepSms.setBackgroundColor(getResources().getColor(
				R.color.login_step_left));
		mLoginStepAuth.setBackgroundColor(getResources().getColor(
				R.color.login_step_right));
		mCurrentStep = AUTHENTIFICATION_STEP;
		mLoginTip.setText(R.string.login_validation_admin_mail);
		mEnterPrompt.setVisibility(View.VISIBLE);
		mRedirectContainer.setVisibility(View.VISIBLE);




	}

	/**
	 * Returns to the input form and cancels the FQDN task and all three tip timers. It does not
	 * stop the SMS observers or their timeout.
	 */
	private void handleFailView() {
		mInputContainer.setVisibility(View.VISIBLE);
		mRedirectContainer.setVisibility(View.GONE);
		mEnterPrompt.setVisibility(View.VISIBLE);
		mCurrentStep = FIRST_LOGIN_STEP;
		if (mFQDNTask != null)
			mFQDNTask.cancel(true);

		displayAuthenticationStepCountDownTimer.cancel();
		noSmsReceiverCountDown.cancel();
		stillHerecountDown.cancel();

	}

	@Override
	public void onBackPressed() {

		Logger.d(TAG, "current step "+mCurrentStep);

		// FIRST_LOGIN_STEP falls through to the default back handling, which finishes the
		// activity. CONTACT_SYNCHRONIZATION_STEP swallows the press so the sync in progress is not
		// abandoned. Every other step resets to the form.
		if (mCurrentStep == FIRST_LOGIN_STEP || mCurrentStep == CONTACT_SYNCHRONIZATION_STEP) {
			if (mCurrentStep == FIRST_LOGIN_STEP) {
				super.onBackPressed();
			}
		}else{

			displayAuthenticationStepCountDownTimer.cancel();
			noSmsReceiverCountDown.cancel();
			stillHerecountDown.cancel();

			mEnterPrompt.setText(R.string.login_registration);
			mEnterPrompt.setVisibility(View.VISIBLE);
			mBottomBtnContainer.setVisibility(View.GONE);
			mLoginTip.setText(R.string.login_redirect);

			mInputContainer.setVisibility(View.VISIBLE);
			mRedirectContainer.setVisibility(View.GONE);
			mEnterPrompt.setVisibility(View.VISIBLE);
			mCurrentStep = FIRST_LOGIN_STEP;
			// Clearing the flag forces a new configuration request on the next connect, since the
			// company or number may change.
			mIsGettedFQDN = false;
			if (mFQDNTask != null)
				mFQDNTask.cancel(true);

		}

	}

	/**
	 * Requests the FQDN from the configuration service
	 */
	private class GetFQDNHttpTask extends AsyncTask<String, Void, HttpResult> {

		public GetFQDNHttpTask() {
			super();
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			// Falls back to the stored username when the field has no normalized number, as on a
			// direct login from entranceCheck.
			String formattedInternationalNumber = mInternationalNumberInputView.getFixedInternationalNumber();

			// If value is null or empty text, get from preferences
			if (StringUtil.isEmpty(formattedInternationalNumber)) {
				formattedInternationalNumber = mPreferences.getString(
						"user_name", "");
			}

			String companyId = mCompanyIdEdit.getText().toString().trim();
			String urlTest = params[0];

			HttpManager manager = HttpManager.getInstance(LoginActivity.this);


			return manager.sendConfigServiceRequest(
					formattedInternationalNumber, companyId,
					urlTest);
		}

		@Override
		protected void onPostExecute(HttpResult result) {

			// Branches on the result type: 17 carries a configuration response to dispatch on its
			// response type, and 19 shows the FQDN error and returns to the form. Any other type
			// is ignored.
			Logger.d(TAG, "onPost Execute : retrieve response from server fqdn request " + result.getData());

			switch (result.getType()) {
			case 17:
				// Redirected to another configuration service
				if (result.getResponseType() == 21) {
					JSONObject fqdnObject = (JSONObject) result.getData();
					String redirectedFQDN = fqdnObject.optString("RedirectUri")
							.toString();
					mFQDNTask = new GetFQDNHttpTask();
					mFQDNTask.execute(redirectedFQDN);
				}

				else if (result.getResponseType() == 22) {
					JSONObject fqdnAccountObject = (JSONObject) result
							.getData();
					Pair<String, String> fqdnAndInvitationUrl = HttpResponseParseHelper
							.retrieveFQDNAndInvitationUrl(fqdnAccountObject);
					String currentFQDN = fqdnAndInvitationUrl.first;
					String currentInvitationUrl = fqdnAndInvitationUrl.second;

					SmartMsPreference
							.getInstance(getApplicationContext())
							.putString(
									"current_fqdn",
									currentFQDN);

					SmartMsPreference.getInstance(getApplicationContext()).putBoolean("fqdn_response_received", true);

					if (!StringUtil.isEmpty(currentInvitationUrl)) {
						SmartMsPreference.getInstance(getApplicationContext())
								.putString(
										"invitation_address",
										currentInvitationUrl);
					}

					mIsGettedFQDN = true;
					if (mIsGettedPassword) {
						cancelSmsProvisioningTimer();
						doLogin();
					} else {
						Logger.d(TAG, "New account after GetFQDNHttpTask");
						newAccount(false);
					}
				}
				else if (result.getResponseType() == 23) {
					int responseCode = result.getResponseCode();
					switch (responseCode) {
					case HTTPResponseCode.ConfigServiceResponseCode.SUBSCRIBER_NOT_BELONG_TO_AN_ORGANIZATION:
					case HTTPResponseCode.ConfigServiceResponseCode.NO_SUBSCRIBERS_FOUND:

						mPhoneNumberContainer.setBackgroundResource(R.drawable.error_login_style);
						mLoginPrompt.setTextColor(getResources().getColor(R.color.red));
						mLoginPrompt.setText(R.string.error_message_phone_number);

						displayAuthenticationStepCountDownTimer.cancel();
						noSmsReceiverCountDown.cancel();
						stillHerecountDown.cancel();

						handleFailView();
						break;
					case HTTPResponseCode.ConfigServiceResponseCode.SUBSCRIBER_BELONGS_TO_DIFFERENT_ORGANIZATION:

						mPhoneNumberContainer.setBackgroundResource(R.drawable.error_login_style);
						mLoginPrompt.setTextColor(getResources().getColor(R.color.red));
						mLoginPrompt.setText(R.string.error_message_company_id);

						displayAuthenticationStepCountDownTimer.cancel();
						noSmsReceiverCountDown.cancel();
						stillHerecountDown.cancel();

						handleFailView();
						break;
					default:
						break;
					}
				}
				break;
			case 19:
				Toast.makeText(LoginActivity.this, R.string.error_get_fqdn,
						Toast.LENGTH_SHORT).show();
				handleFailView();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The observer is removed before unbinding so the service stops calling into a destroyed
		// activity. The timeout timer and the SMS listeners are also released here.
		super.onDestroy();

		if (mService != null){
			mService.unregisterObserver(mActionObserver);
		}
		if (mServiceBound) {
			mServiceBound = false;
			unbindService(mServiceConnection);
		}

		if(mSmsBroadcastReceiver != null)
			unregisterReceiver(mSmsBroadcastReceiver);

		cancelSmsProvisioningTimer();
		unregisterSMSObserver();
	}

	/**
	 * Erases the previous user's data behind a progress dialog that outside touches cannot
	 * dismiss. doInBackground resets the sync flag and restarts the SIP connection and sync when
	 * the service is bound. Any exception counts as failure.
	 */
	private class ResetAppDataTask extends AsyncTask<Void, Void, Boolean> {

		private Dialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = DialogUtil.getProgressDialog(LoginActivity.this, 0, R.string.data_reset_wait_message, null);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Logger.i(TAG, "Start to erase previous user's information...");
				SmartMsApplication.getInstance().resetApplicationData();

				SmartMsApplication.getInstance().refreshApplicationStatus();

				if (mService != null) {
					mIsDataSyncCompleted = false;
					mService.resetSipConnection();
					mService.syncData();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mDialog.dismiss();

			Resources res = getResources();
			String dialogTitle = res.getString(R.string.erase_data_dialog_title);
			// On success the password flag is cleared, new TLS keys are generated and login
			// restarts from startLogin, so a new FQDN request or new-account request follows.
			if (result) {
				String operationDescription = res.getString(R.string.global_success);
				mIsGettedPassword = false;
				Toast.makeText(LoginActivity.this, dialogTitle + operationDescription, Toast.LENGTH_SHORT).show();

				// Generate and store TLS keys
				SmartMsApplication.getInstance().initTLSKeys();

				startLogin();
			} else {
				String operationDescription = res.getString(R.string.global_fail);
				Toast.makeText(LoginActivity.this, dialogTitle + operationDescription, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the privacy policy / terms of use choice dialog
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Item 0 opens the privacy policy and item 1 the terms of use; each is passed to
		// PrivacyPolicyAndTermsOfUseActivity as the extra_key value.
		AlertDialog dialog = DialogUtil.getListDialog(this, getString(R.string.login_terms_of_use_privacy_policy_dialog_title),
				new String[] { getString(R.string.privacy_policy_title), getString(R.string.terms_of_use_title) }, 0, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(LoginActivity.this.getApplicationContext(), PrivacyPolicyAndTermsOfUseActivity.class);

						switch (which) {
						case 0:
							// Launch Privacy Policy Activity
							intent.putExtra("extra_key", "privacy_policy");
							break;

						case 1:
							// Launch Terms Of Use Activity
							intent.putExtra("extra_key", "terms_of_use");
							break;

						default:
							break;
						}

						startActivity(intent);
					}
				}, null);

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Holds the activity through a WeakReference, so a pending timeout message does not keep a
	 * destroyed activity alive; such a message is dropped.
	 */
	private static class LoginTimerHandler extends Handler {
		private final WeakReference<LoginActivity> mActivity;

		public LoginTimerHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case PROVISIONING_SMS_TIMEOUT: {
					int timeout = activity.getResources().getInteger(R.integer.login_timeout);
					Logger.e(
							TAG,
							"Didn't received the provisioning SMS in "
									+ timeout + " seconds");

					// Clearing mIsProvisioning means an SMS matched later stores the password but
					// does not call doLogin.
					activity.unregisterSMSObserver();
					activity.mIsProvisioning = false;


					activity.showErrorView(activity.getResources().getString(R.string.login_error_no_provisioning_sms_tip));


					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs on the Timer's thread and only posts PROVISIONING_SMS_TIMEOUT to the main-thread
	 * handler.
	 */
	private class ProvisioningSMSTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = PROVISIONING_SMS_TIMEOUT;
			mLoginTimerHandler.sendMessage(message);
		}
	}
}
