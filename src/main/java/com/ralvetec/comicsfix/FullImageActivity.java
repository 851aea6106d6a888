package com.ralvetec.comicsfix;

public class FullImageActivity extends AnalyticsActivity
{
}
