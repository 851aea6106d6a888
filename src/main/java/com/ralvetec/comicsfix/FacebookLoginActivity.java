package com.ralvetec.comicsfix;

import android.os.Bundle;

public class FacebookLoginActivity extends AnalyticsActivity
{
	protected Object fbUser;

	protected void initFacebook(Bundle savedInstanceState)
	{
	}

	protected void doFBSignup()
	{
	}
}
