package com.ralvetec.comicsfix;

public class CollectionActivity extends BaseListActivity
{
}
