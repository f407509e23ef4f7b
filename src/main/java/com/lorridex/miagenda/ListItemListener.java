/*
 * Callbacks for a list item click, carrying position, view id and list, and for button and menu
 * clicks.
 */
package com.lorridex.miagenda;

import android.view.View;
import android.widget.ListView;

interface ListItemListener {
    void onItemClick(int position, int viewId, ListView listView);

    void onButtonClick(View view);

    void onMenuClick(View view);
}
