/*
 * Displays the picture the editor saved: it reads a file path from the intent's "image" extra,
 * decodes it with BitmapFactory and sets the bitmap on the layout's image view.
 */
package com.elrotec.potoyahomecoming;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Result screen: shows the saved picture whose path comes in the "image" extra.
 */
public class ActivityResult extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("image")));
    }
}
