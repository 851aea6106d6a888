/*
 * Lists every bookmarked page of every stored book as one text row and opens the reader at the
 * tapped page. The rows and the ids list are filled in the same loop, so a row's position is also
 * the index of its book id and page pair in ids.
 */
package com.ralvetec.comicsfix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvetec.comicsfix.data.BookmarkStorage;
import com.ralvetec.comicsfix.data.BookmarkStorage.BBook;
import com.ralvetec.comicsfix.view.SimpleTextListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarksActivity extends BaseListActivity {
    /**
     * Parallel to the adapter rows: entry n holds the book id and the page number as text for row
     * n.
     */
    private ArrayList<String[]> ids = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BookmarkStorage bookmarkStorage = BookmarkStorage.getInstance();
        HashMap<String, BBook> books = bookmarkStorage.getAllData();
        ArrayList<String> pages = new ArrayList<String>();
        for (BBook book: books.values()) {
            for (Integer page:book.pages) {
                // Pages are stored zero-based and shown one-based: a stored page 0 is labelled as
                // page 1.
                String s = book.name + ", " + getString(R.string.bookmark_page) + ": " + (page.intValue() + 1);
                pages.add(s);
                // The raw zero-based page goes to the reader, not the number shown on the row.
                ids.add(new String[]{book.id, page + ""});
            }
        }
        listView.setAdapter(new SimpleTextListAdapter(this, pages));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String bookID = ids.get(position)[0];
                String pageID = ids.get(position)[1];
                BBook book = BookmarkStorage.getInstance().getBookmarksByBookId(bookID);
                String bookTitle = book.name;
                Intent i = new Intent(BookmarksActivity.this, ReaderActivity.class);
                i.putExtra(ReaderActivity.BOOK_ID, bookID);
                i.putExtra(ReaderActivity.BOOK_NAME, bookTitle);
                i.putExtra(ReaderActivity.PAGE_ID, pageID);
                startActivity(i);
            }
        });
        // The empty-state text is shown only when no book has any bookmarked page.
        if (pages.size() == 0)
            emptyTextView.setVisibility(View.VISIBLE);
    }

}
