/*
 * Runs the email signup form and handles the server's answer, alongside the Facebook login flow
 * inherited from the parent class. The signup button validates the fields, derives a username from
 * the email, encrypts the password and posts everything to the add-user service through
 * DataGateAsyncTask. onDataLoad receives both that reply and login replies, telling them apart by
 * the service name. Either success stores the user info, builds storage, syncs the reading list
 * and finishes with RESULT_OK.
 */
package com.ralvetec.comicsfix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.AESHelper;
import com.ralvetec.comicsfix.utils.Base64;
import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignupActivity extends FacebookLoginActivity implements DataGateAsyncTask.DataGateCallback {

	private EditText unameEditText;
	private EditText fnameEditText;
	private EditText lnameEditText;
	private EditText emailEditText;
	private EditText pswdEditText;
	private EditText pswdConfirmEditText;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signup);
		
		unameEditText = (EditText) findViewById(R.id.signup_uname);
		fnameEditText = (EditText) findViewById(R.id.signup_fname);
		lnameEditText = (EditText) findViewById(R.id.signup_lname);
		emailEditText = (EditText) findViewById(R.id.signup_email);
		pswdEditText = (EditText) findViewById(R.id.signup_password);
		pswdConfirmEditText = (EditText) findViewById(R.id.signup_password_confirm);
		progressBar = (ProgressBar) findViewById(R.id.signup_progressbar);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		// The condensed font goes to the whole container first, then the edit fields are switched
		// to the regular font.
		Utils.setTypeface(findViewById(R.id.signup_container), Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf"));
		unameEditText.setTypeface(tf);
		fnameEditText.setTypeface(tf);
		lnameEditText.setTypeface(tf);
		emailEditText.setTypeface(tf);
		pswdEditText.setTypeface(tf);
		pswdConfirmEditText.setTypeface(tf);
		
		// The username field is hidden; the username is taken from the email instead.
		unameEditText.setVisibility(View.GONE);

		findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSignupClick();
			}
		});
		
		initFacebook(savedInstanceState);
	}

	/**
	 * Every failed check adds its message, so the toast can list several problems at once; an
	 * empty email with mismatched passwords yields two lines.
	 */
	private void onSignupClick() {
		String email = emailEditText.getText().toString();
		String pswd = pswdEditText.getText().toString();
		String pswdConfirm = pswdConfirmEditText.getText().toString();
		String fname = fnameEditText.getText().toString();
		String lname = lnameEditText.getText().toString();
		
		boolean valid = true;
		String error = "";
		
		if (email.isEmpty()) {
			error += getString(R.string.signup_email_necessary) + "\n"; 
			emailEditText.setError(getString(R.string.signup_email_necessary));
			valid = false;
		}
		else if (email.indexOf("@") < 0) {
			error += getString(R.string.signup_email_invalid) + "\n";
			emailEditText.setError(getString(R.string.signup_email_invalid));
			valid = false;
		}
		
		if (pswd.isEmpty()) {
			error += getString(R.string.signup_pswd_necessary) + "\n";
			pswdEditText.setError(getString(R.string.signup_pswd_necessary));
			valid = false;
		}
		else if (!pswd.equals(pswdConfirm)) {
			error += getString(R.string.signup_pswd_confirm) + "\n";
			pswdConfirmEditText.setError(getString(R.string.signup_pswd_confirm));
			valid = false;
		}
		
		if (!valid) {
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
			try {
				String uname = email.substring(0, email.indexOf("@"));
				
				pswd = Base64.encodeBytes(AESHelper.encryptOpenSSL(pswd, "YOUR_AES_KEY"), 0);
				// In form-encoded data a bare "+" decodes as a space, so plus signs in the Base64
				// text and the email are sent as %2B.
				pswd = pswd.replace("+", "%2B");
				
				email = email.replace("+", "%2B");
				
				List<DataGate.Param> params = new ArrayList<DataGate.Param>();
				params.add(new DataGate.Param("username", uname));
				params.add(new DataGate.Param("password", pswd));
				params.add(new DataGate.Param("firstname", fname));
				params.add(new DataGate.Param("lastname", lname));
				params.add(new DataGate.Param("email", email));
				params.add(new DataGate.Param("deviceid", Utils.getDeviceId(getApplicationContext())));
				// The request runs in the background and its reply arrives in onDataLoad under
				// this same service name.
				new DataGateAsyncTask("webservice_add_user.php", params, this).execute();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDataLoad(String method, JSONObject data) {
		if (method.equals("webservice_add_user.php")) {
		
			FsLog.log(String.valueOf(data));
			
			progressBar.setVisibility(View.GONE);

			// A reply without "uid" counts as failure; the server's "msg" is shown when present.
			if (data == null || data.isNull("uid")) {
				String errMsg;
				if (data != null && !data.isNull("msg"))
					errMsg = data.optString("msg");
				else
					errMsg = "Signup error, try later";
				Toast toast = Toast.makeText(SignupActivity.this, errMsg, Toast.LENGTH_LONG);
				toast.show();
			} 
			else {
				GlobalData.setUserInfo(this, data);
				
				// create storage for the signed-in user
				ComixFixApplication app = (ComixFixApplication) getApplication();
				// Runs after setUserInfo so the storage and the sync that follows are set up for
				// the newly signed-in user.
				app.initStorage();
				// sync with server
				ReadingListStorage.getInstance().syncWithServer();
				
				// successful result
				setResult(RESULT_OK);
				finish();
				// A toast outlives the activity, so the message still shows after finish.
				Toast.makeText(SignupActivity.this,
						R.string.signup_msg, Toast.LENGTH_LONG).show();

			}
		}
		else if (method == "webservice_login.php") {
			if (data == null || data.isNull("uid")) {
				// A failed login for a Facebook user falls back to creating that account.
				if (fbUser != null)
					doFBSignup();
				else
					Toast.makeText(this, R.string.login_toast_error, Toast.LENGTH_LONG).show();
			}
			else {
				GlobalData.setUserInfo(this, data);
				
				// create storage for the signed-in user
				ComixFixApplication app = (ComixFixApplication) getApplication();
				app.initStorage();
				// sync with server
				ReadingListStorage.getInstance().syncWithServer();
				
				// successful result
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
}
