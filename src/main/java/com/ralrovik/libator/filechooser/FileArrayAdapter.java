/*
 * Binds a list of Option items to list rows: each row view is inflated from the layout resource
 * passed to the constructor, or reused when the list supplies one, and its two text views get the
 * option's name and data.
 */
package com.ralrovik.libator.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.libator.R;

import java.util.List;

/**************************************************************
Display list of file choices.
**************************************************************/
public class FileArrayAdapter extends ArrayAdapter<Option>{

private final Context c;
private final int id;
/**
 * Same list handed to the superclass; getItem and getView read from it directly.
 */
private final List<Option>items;

public FileArrayAdapter(Context context, int textViewResourceId,
                List<Option> objects) {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
}
@Override
public Option getItem(int i)
 {
         return items.get(i);
 }
 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // Only inflate when no recycled row is given; a reused row keeps whatever text it had
         // until overwritten below, so a null option leaves the old text showing.
         if (v == null) {
             LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = vi.inflate(id, null);
         }
                 final Option o = items.get(position);
                 if (o != null) {
                         final TextView t1 = (TextView) v.findViewById(R.id.TextView01);
                         final TextView t2 = (TextView) v.findViewById(R.id.TextView02);
                         
                         if(t1!=null)
                         t1.setText(o.getName());
                         if(t2!=null)
                         t2.setText(o.getData());
                         
                 }
         return v;
 }
}
