package com.ralvetec.comicsfix;

import android.os.Bundle;

import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.data.ReadingListStorage.RBook;

import java.util.ArrayList;
import java.util.List;

/**
 * The books of the reading list; a tap opens the book's details, a long press takes the book off
 * the list (and off the server's flags, through ReadingListStorage).
 */
public class ReadingListActivity extends BaseListActivity {
    private HistoryActivity.BookRowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new HistoryActivity.BookRowAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter.opensDetails());
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            remove(adapter.getItem(position)[0]);
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: the details screen adds and removes books too.
        refresh();
    }

    /**
     * The storage's list may have been replaced by a sync with the server since it was shown, so
     * the book is looked up by id rather than by the row's position.
     */
    private void remove(String bookId) {
        ReadingListStorage storage = ReadingListStorage.getInstance();
        List<RBook> books = storage.getAllData();
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).id.equals(bookId)) {
                storage.removeAtIndex(i);
                break;
            }
        }
        refresh();
    }

    private void refresh() {
        List<String[]> rows = new ArrayList<String[]>();
        ReadingListStorage storage = ReadingListStorage.getInstance();
        if (storage != null)
            for (RBook b : storage.getAllData())
                rows.add(new String[]{b.id, b.name, "", b.image});
        adapter.show(rows, emptyTextView);
    }
}
