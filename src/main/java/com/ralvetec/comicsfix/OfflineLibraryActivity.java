package com.ralvetec.comicsfix;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The downloaded books, newest first, with their size on disk; a tap opens the reader. Like the
 * home screen's offline shelf it shows only what the age rating allows.
 */
public class OfflineLibraryActivity extends BaseListActivity {
    private HistoryActivity.BookRowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new HistoryActivity.BookRowAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] row = adapter.getItem(position);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra(ReaderActivity.BOOK_ID, row[0]);
            intent.putExtra(ReaderActivity.BOOK_NAME, row[1]);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String[]> rows = new ArrayList<String[]>();
        // Null when nothing is downloaded, or when external storage is not there to look in.
        JSONArray books = GlobalData.getBookDirectory() == null ? null : GlobalData.getOfflineBooks(true);
        if (books != null) {
            int age = Integer.parseInt(GlobalData.getAge(this));
            books = Utils.applyAgeAndAdminFilter(books, age, "field_age_rating");
            for (int i = 0; i < books.length(); i++) {
                JSONObject b = books.optJSONObject(i);
                rows.add(new String[]{b.optString("nid"), b.optString("title"),
                        Formatter.formatFileSize(this, b.optLong("dirSize")), b.optString("image")});
            }
        }
        adapter.show(rows, emptyTextView);
    }
}
