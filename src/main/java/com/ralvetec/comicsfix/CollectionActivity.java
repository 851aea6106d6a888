package com.ralvetec.comicsfix;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.net.ComparatorWithNumbers;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The books of a series (extra SERIES_ID), in title order with numbers by value, under the series
 * name (extra SERIES_NAME) when one is given; a tap opens the book's details.
 */
public class CollectionActivity extends BaseListActivity implements DataGateAsyncTask.DataGateCallback {
    private HistoryActivity.BookRowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("SERIES_NAME");
        // The details screen sends an empty name: then there is no header.
        if (name != null && name.length() > 0) {
            TextView header = new TextView(this);
            header.setText(name);
            header.setTextSize(18);
            header.setPadding(16, 12, 16, 12);
            setHeader(header);
        }
        adapter = new HistoryActivity.BookRowAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter.opensDetails());
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
        params.add(new DataGate.Param("nid", getIntent().getStringExtra("SERIES_ID")));
        new DataGateAsyncTask("webservice_series_by_nid.php", params, this).execute();
    }

    @Override
    public void onDataLoad(String method, JSONObject data) {
        progressBar.setVisibility(View.GONE);
        List<String[]> rows = new ArrayList<String[]>();
        // An unknown series is no answer at all (null): it shows the empty text like an empty one.
        JSONArray array = data == null ? null : data.optJSONArray("comic");
        if (array != null) {
            int age = Integer.parseInt(GlobalData.getAge(this));
            List<JSONObject> books = Utils.jsonArrayToList(Utils.applyAgeAndAdminFilter(array, age, "field_age_rating"));
            Collections.sort(books, new ComparatorWithNumbers());
            for (JSONObject b : books)
                rows.add(new String[]{b.optString("nid"), b.optString("title"), "", b.optString("image")});
        }
        adapter.show(rows, emptyTextView);
    }
}
