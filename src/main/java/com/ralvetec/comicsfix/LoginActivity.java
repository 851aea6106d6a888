package com.ralvetec.comicsfix;

public class LoginActivity extends FacebookLoginActivity
{
}
