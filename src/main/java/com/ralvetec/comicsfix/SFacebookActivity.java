package com.ralvetec.comicsfix;

public class SFacebookActivity extends AnalyticsActivity
{
}
