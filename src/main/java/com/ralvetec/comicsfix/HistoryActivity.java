package com.ralvetec.comicsfix;

public class HistoryActivity extends BaseListActivity
{
}
