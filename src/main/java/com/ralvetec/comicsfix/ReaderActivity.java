package com.ralvetec.comicsfix;

public class ReaderActivity extends AnalyticsActivity
{
}
