package com.ralvetec.comicsfix;

public class ReadingListActivity extends BaseListActivity
{
}
