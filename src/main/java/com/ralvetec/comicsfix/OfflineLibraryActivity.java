package com.ralvetec.comicsfix;

public class OfflineLibraryActivity extends BaseListActivity
{
}
