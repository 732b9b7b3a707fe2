/*
 * Screen that flags the application as being in tag management and shows a layout with an info
 * button; tapping the button replaces this screen with the application's tags manager activity.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TagsManageScreenBase extends ReaderActivityBase {

    View.OnClickListener manageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getApplicationContext(), readerLibApplication.getTagsManagerClass());
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerLibApplication.isTagsManager = true;
        setContentView(getLayoutResId());
        findViewById(R.id.tags_manage_info_btn).setOnClickListener(manageListener);
    }

    /**
     * Subclasses may supply another layout, but it must contain tags_manage_info_btn, which
     * onCreate looks up.
     */
    @Override
    public int getLayoutResId(){
        return R.layout.tags_manage;
    }
}
