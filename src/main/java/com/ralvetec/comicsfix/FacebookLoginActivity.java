package com.ralvetec.comicsfix;

import android.os.Bundle;
import android.view.View;

import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.Utils;
import com.ralvetec.facebook.FacebookStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in for the login and sign-up screens. The subclass sets its content, calls
 * initFacebook and handles the answers of webservice_login.php and webservice_add_user.php in
 * onDataLoad; a login answer with no user while fbUser is set calls for doFBSignup.
 */
public abstract class FacebookLoginActivity extends AnalyticsActivity implements DataGateAsyncTask.DataGateCallback {

	protected FacebookStandIn.Profile fbUser;

	protected void initFacebook(Bundle savedInstanceState) {
		findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FacebookStandIn.signIn(new FacebookStandIn.SignInCallback() {

					@Override
					public void onSignIn(FacebookStandIn.Profile profile) {
						// a cancelled sign-in leaves everything as it was
						if (profile != null)
							fbLogin(profile);
					}
				});
			}
		});
	}

	private void fbLogin(FacebookStandIn.Profile profile) {
		fbUser = profile;
		List<DataGate.Param> params = new ArrayList<DataGate.Param>();
		params.add(new DataGate.Param("email", fbUser.email.replace("+", "%2B")));
		params.add(new DataGate.Param("facebook_id", fbUser.id));
		new DataGateAsyncTask("webservice_login.php", params, this).execute();
	}

	/** Signs fbUser up with no password, as SignupActivity signs up from its fields. */
	protected void doFBSignup() {
		String email = fbUser.email.replace("+", "%2B");
		List<DataGate.Param> params = new ArrayList<DataGate.Param>();
		params.add(new DataGate.Param("username", email.split("@")[0]));
		params.add(new DataGate.Param("firstname", fbUser.firstName));
		params.add(new DataGate.Param("lastname", fbUser.lastName));
		params.add(new DataGate.Param("email", email));
		params.add(new DataGate.Param("deviceid", Utils.getDeviceId(getApplicationContext())));
		new DataGateAsyncTask("webservice_add_user.php", params, this).execute();
	}
}
