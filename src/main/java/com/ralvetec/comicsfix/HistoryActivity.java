package com.ralvetec.comicsfix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.HistoryStorage;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The books read, newest first as HistoryStorage keeps them, with the date each was read; a tap
 * opens the book's details.
 */
public class HistoryActivity extends BaseListActivity {
    private BookRowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookRowAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter.opensDetails());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: reading a book from its details adds it to the history.
        List<String[]> rows = new ArrayList<String[]>();
        List<HistoryStorage.HBook> books = HistoryStorage.getInstance().getAllData();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (books != null)
            for (HistoryStorage.HBook b : books)
                rows.add(new String[]{b.id, b.name, format.format(new Date(b.datetime)), b.image});
        adapter.show(rows, emptyTextView);
    }

    /**
     * The history_item rows of the list screens (history, reading list, offline library, series):
     * each row is {book id, title, second line, cover}.
     */
    static class BookRowAdapter extends BaseAdapter {
        private final Activity activity;
        private final LayoutInflater inflater;
        private final ImageLoader imageLoader;
        private final Typeface tf;
        private List<String[]> rows = new ArrayList<String[]>();

        BookRowAdapter(Activity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            imageLoader = new ImageLoader(activity, 100);
            tf = Typeface.createFromAsset(activity.getAssets(), "fonts/AAUX PRO THIN.TTF");
        }

        /** Shows these rows, and the empty text instead when there are none. */
        void show(List<String[]> rows, View emptyView) {
            this.rows = rows;
            notifyDataSetChanged();
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /** A tap on a row opens that book's details. */
        AdapterView.OnItemClickListener opensDetails() {
            return (parent, view, position, id) -> {
                Intent intent = new Intent(activity, BookDetailsActivity.class);
                intent.putExtra(BookDetailsActivity.BOOK_ID, getItem(position)[0]);
                activity.startActivity(intent);
            };
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public String[] getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.history_item, parent, false);
            String[] row = rows.get(position);
            TextView name = (TextView) view.findViewById(R.id.history_name);
            TextView line2 = (TextView) view.findViewById(R.id.history_date);
            name.setText(Html.fromHtml(row[1] == null ? "" : row[1]));
            line2.setText(row[2]);
            name.setTypeface(tf);
            line2.setTypeface(tf);
            // A cover already kept as a URL (the reading list keeps them so) is shown as it is;
            // a bare image name goes through buildCoverUrl like the server's lists.
            String image = row[3] == null ? "" : row[3];
            imageLoader.DisplayImage(image.startsWith("http") ? image : Utils.buildCoverUrl(image),
                    (ImageView) view.findViewById(R.id.history_cover));
            return view;
        }
    }
}
