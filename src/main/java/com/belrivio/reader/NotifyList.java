/*
 * A list view of the reader's history, built from a copy of Service.history taken at construction.
 * Notifications received later therefore appear only in a newly built NotifyList. getView reuses
 * rows and fills each with its app's icon from the given package manager, the app label, the
 * joined text and the post time.
 */
package com.belrivio.reader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The notifications the reader received, newest first, each with its app's icon and label, its
 * text and its time.
 */
public class NotifyList extends ListView {

    public NotifyList(Context context, PackageManager packageManager) {
        super(context);
        // Short date and short time in the default locale; the test formats its expected value the
        // same way.
        DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        setAdapter(new ArrayAdapter<Service.Received>(context, R.layout.item_notify, new ArrayList<>(Service.history)) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_notify, parent, false);
                Service.Received received = getItem(position);
                ((ImageView) view.findViewById(R.id.notify_icon)).setImageDrawable(received.app.getIcon(packageManager));
                ((TextView) view.findViewById(R.id.notify_app)).setText(received.app.getLabel());
                ((TextView) view.findViewById(R.id.notify_text)).setText(received.text);
                ((TextView) view.findViewById(R.id.notify_time)).setText(timeFormat.format(new Date(received.time)));
                return view;
            }
        });
    }
}
