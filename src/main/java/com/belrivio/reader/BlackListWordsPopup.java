/*
 * A dialog that lists and edits ignored words kept as one newline-separated string in
 * SharedPreferences under key_ignore_strings. onCreate parses that string into a list backed by an
 * adapter. Tapping a row rewrites the preference from the remaining list, while the add button
 * appends raw text to the stored string and then reparses it. KiweePR is loaded on create and
 * called on each add tap.
 */
package com.belrivio.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class BlackListWordsPopup extends Dialog {

    Context mContext;
    ListView listWords;
    EditText addEditText;
    ImageView addWordBtn;
    ArrayAdapter<String> arrayAdapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    KiweePR kiweePR;

    public BlackListWordsPopup(Context context, SharedPreferences sharedPreferences, SharedPreferences.Editor edit) {
        super(context);
        this.mContext = context;
        this.sharedPreferences = sharedPreferences;
        this.editor = edit;
        kiweePR = new KiweePR(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout takes pixels, so the width is a fixed 300 px while the height fills the
        // window.
        getWindow().setLayout(300, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_black_list_words);
        kiweePR.loadInter();


        listWords = findViewById(R.id.words_list);
        addEditText = findViewById(R.id.add_words);
        addWordBtn = findViewById(R.id.add_word_btn);

        final ArrayList<String> blackWords = new ArrayList<>();


        // Spaces are stripped and text lowercased before splitting, and empty pieces are skipped;
        // for example "\nFoo Bar\n\nbaz" yields ["foobar", "baz"].
        for (String s : sharedPreferences.getString(mContext.getString(R.string.key_ignore_strings), "").replace(" ", "").toLowerCase().split("\n")) {
            if (!s.isEmpty()) {
                blackWords.add(s);
            }
        }


        arrayAdapter = new ArrayAdapter<>(mContext, R.layout.item_word, R.id.words_text, blackWords);
        listWords.setAdapter(arrayAdapter);

        listWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The adapter is backed by this same list, so the clicked position indexes
                // blackWords directly.
                blackWords.remove(i);
                // Store the remaining words as a newline-separated list
                String joined = "";
                for (String name : blackWords) {
                    // Each word gets a leading newline, so ["a", "b"] is stored as "\na\nb"; the
                    // empty first piece is dropped when parsed. Words saved here are in normalized
                    // form, unlike newly added ones.
                    joined += "\n" + name;
                }
                editor.putString(mContext.getString(R.string.key_ignore_strings), joined);
                editor.apply();
                arrayAdapter.notifyDataSetChanged();

            }
        });


        addWordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws if the dialog was built with a non-Activity context, and the
                // call runs even when the field is empty.
                kiweePR.showInterWithChance((Activity) mContext);
                if (!addEditText.getText().toString().isEmpty()) {
                    // The raw input is appended unnormalized; lowercasing and space removal happen
                    // only when the string is read back.
                    editor.putString(mContext.getString(R.string.key_ignore_strings), sharedPreferences.getString(mContext.getString(R.string.key_ignore_strings), "") + "\n" + addEditText.getText().toString());
                    editor.apply();
                    addEditText.setText("");
                    blackWords.clear();

                    for (String s : sharedPreferences.getString(mContext.getString(R.string.key_ignore_strings), "").replace(" ", "").toLowerCase().split("\n")) {
                        if (!s.isEmpty()) {
                            blackWords.add(s);
                        }
                    }

                    // Reassigning the field makes the row click listener, which reads
                    // arrayAdapter, notify the adapter now attached.
                    arrayAdapter = new ArrayAdapter<>(mContext, R.layout.item_word, R.id.words_text, blackWords);
                    listWords.setAdapter(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();
                }

            }
        });


    }
}
