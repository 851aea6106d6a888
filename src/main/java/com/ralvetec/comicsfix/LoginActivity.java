/*
 * Signs a user in with email and password, or through Facebook via the parent class, and reacts to
 * the server's answer. onLoginClick checks both fields, encrypts the password and posts
 * webservice_login.php. onDataLoad receives either that answer or the answer to a Facebook
 * sign-up. A reply with a uid stores the user, rebuilds the stores for that user, starts a
 * reading-list sync and closes the screen with RESULT_OK. The sign-up link closes it with
 * HomeActivity.RESULT_DO_SIGNUP instead.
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
import com.ralvetec.comicsfix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends FacebookLoginActivity {

	private EditText emailEditText;
	private EditText pswdEditText;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		emailEditText = (EditText) findViewById(R.id.login_email);
		pswdEditText = (EditText) findViewById(R.id.login_password);
		progressBar = (ProgressBar) findViewById(R.id.login_progressbar);
		Utils.setTypeface(findViewById(R.id.login_container), Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf"));

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLoginClick();
			}
		});
		findViewById(R.id.login_signup).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(HomeActivity.RESULT_DO_SIGNUP);
				finish();
			}
		});

		initFacebook(savedInstanceState);
	}

	private void onLoginClick() {
		String email = emailEditText.getText().toString();
		String pswd = pswdEditText.getText().toString();

		// Both fields are checked before returning, so an empty email and an empty password are
		// each flagged on their field and listed together in one toast.
		String error = "";
		if (email.isEmpty()) {
			error += getString(R.string.signup_email_necessary) + "\n";
			emailEditText.setError(getString(R.string.signup_email_necessary));
		}
		if (pswd.isEmpty()) {
			error += getString(R.string.signup_pswd_necessary) + "\n";
			pswdEditText.setError(getString(R.string.signup_pswd_necessary));
		}

		if (!error.isEmpty()) {
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		try {
			// The password goes out as the output of AESHelper.encryptOpenSSL, Base64-encoded,
			// with each plus sign replaced by %2B, the same as is done to the email.
			pswd = Base64.encodeBytes(AESHelper.encryptOpenSSL(pswd, "YOUR_AES_KEY"), 0);
			pswd = pswd.replace("+", "%2B");

			List<DataGate.Param> params = new ArrayList<DataGate.Param>();
			params.add(new DataGate.Param("email", email.replace("+", "%2B")));
			params.add(new DataGate.Param("password", pswd));
			// a refused password login must not turn into a Facebook sign-up
			fbUser = null;
			progressBar.setVisibility(View.VISIBLE);
			new DataGateAsyncTask("webservice_login.php", params, this).execute();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDataLoad(String method, JSONObject data) {
		progressBar.setVisibility(View.GONE);
		// No answer, or a null uid, counts as a failure. After a Facebook login it is taken as an
		// unknown user to sign up; a refused sign-up shows the server's msg; anything else shows
		// the generic error.
		if (data == null || data.isNull("uid")) {
			if (method.equals("webservice_login.php") && fbUser != null)
				doFBSignup();
			else if (method.equals("webservice_add_user.php") && data != null && !data.isNull("msg"))
				Toast.makeText(this, data.optString("msg"), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, R.string.login_toast_error, Toast.LENGTH_LONG).show();
		}
		else {
			GlobalData.setUserInfo(this, data);

			// create storage for the signed-in user
			((ComixFixApplication) getApplication()).initStorage();
			// This runs after initStorage, so the sync works on the reading list just built for
			// this user.
			ReadingListStorage.getInstance().syncWithServer();

			setResult(RESULT_OK);
			finish();
			if (method.equals("webservice_add_user.php"))
				Toast.makeText(this, R.string.signup_msg, Toast.LENGTH_LONG).show();
		}
	}
}
