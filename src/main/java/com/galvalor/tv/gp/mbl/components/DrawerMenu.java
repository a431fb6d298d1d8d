/*
 * The row list is built once from resources in the constructor and shared by the adapter and the
 * click listener, so a clicked position indexes the same list that was drawn. Each time a row is
 * drawn, its key is compared with the hosting screen's getActivityMenuId() to pick the highlight.
 * A click always closes the drawer first, then logs out, starts a screen, or does nothing.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.MenuInfoActivity;
import com.galvalor.tv.gp.mbl.tv.MenuLockedActivity;
import com.galvalor.tv.gp.mbl.tv.MenuParentalActivity;
import com.galvalor.tv.gp.mbl.tv.MenuWatchActivity;
import com.galvalor.tv.gp.mbl.tv.SearchActivity;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.galvalor.tv.gp.mbl.tv.vod.CinemaActivity;

import java.util.ArrayList;

/**
 * The navigation drawer of the signed-in screens. Rows come from R.array.menu_titles and
 * R.array.menu_icons; a row's key is its icon's name (menu_channels, menu_search, ...), the same
 * key a screen returns from getActivityMenuId(), which marks that row with the icon's _selected
 * twin. The megogo and locked rows are left out when Moovi blocks them. A click starts the row's
 * screen; the logout row logs out.
 */
public class DrawerMenu {

    private final BaseActivity activity;
    private final DrawerLayout drawerLayout;
    /**
     * Filled only by loadItems and never changed afterwards, so adapter positions stay valid.
     */
    private final ArrayList<MenuItem> items = new ArrayList<>();

    private static class MenuItem {
        final String title;
        final int icon;
        final int selectedIcon;
        final String key;

        MenuItem(String title, int icon, int selectedIcon, String key) {
            this.title = title;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
            this.key = key;
        }
    }

    public DrawerMenu(BaseActivity activity, ListView drawerList, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        // The rows must be loaded before the adapter is attached and asks for its count.
        loadItems();
        drawerList.setAdapter(new MenuAdapter());
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(items.get(position));
            }
        });
    }

    private void loadItems() {
        Resources res = activity.getResources();
        // Titles and icons are parallel arrays read at the same index i.
        String[] titles = res.getStringArray(R.array.menu_titles);
        TypedArray icons = res.obtainTypedArray(R.array.menu_icons);
        // The hidden row numbers are stored as strings and refer to indices in the full arrays,
        // before any row is dropped; text that is not a number throws NumberFormatException.
        int megogoRow = Integer.parseInt(res.getString(R.string.megogo_menu_item_number).trim());
        int lockedRow = Integer.parseInt(res.getString(R.string.locked_menu_item_number).trim());
        for (int i = 0; i < titles.length; i++) {
            // A skipped row is left out of items, so every later row moves up one position.
            if ((i == megogoRow && Moovi.blockMegogoMenu) || (i == lockedRow && Moovi.blockLockedSettings)) {
                continue;
            }
            int icon = icons.getResourceId(i, 0);
            // The key is the icon's entry name, such as menu_search; a row without an icon gets an
            // empty key, which matches no case in openItem.
            String key = icon == 0 ? "" : res.getResourceEntryName(icon);
            // getIdentifier returns 0 when no drawable named key_selected exists, and the row then
            // uses its normal icon for the highlight too.
            int selectedIcon = icon == 0 ? 0 : res.getIdentifier(key + "_selected", "drawable", activity.getPackageName());
            items.add(new MenuItem(titles[i], icon, selectedIcon == 0 ? icon : selectedIcon, key));
        }
        icons.recycle();
    }

    /**
     * Opens (or closes, when open) the drawer on a click of the given view.
     */
    public void linkButton(View menu) {
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpened()) {
                    // The same button toggles the drawer.
                    close();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    public boolean isOpened() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void close() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void openItem(MenuItem item) {
        // Closing first means the drawer shuts even when the click starts nothing.
        close();
        // Choosing the row of the screen already shown only closes the drawer.
        if (item.key.equals(activity.getActivityMenuId())) {
            return;
        }
        if (item.key.equals("menu_logout")) {
            activity.mooviApp.logout(activity);
            return;
        }
        Intent intent = null;
        switch (item.key) {
            case "menu_channels":
                intent = new Intent(activity, ChannelsActivity.class);
                // back to the channels screen already in the task, closing the screens above it
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case "menu_megogo":
                intent = new Intent(activity, CinemaActivity.class);
                break;
            case "menu_search":
                intent = new Intent(activity, SearchActivity.class);
                break;
            case "menu_watch":
                intent = new Intent(activity, MenuWatchActivity.class);
                break;
            case "menu_favorites":
                // Favorites and pauses open the same screen as menu_watch; the extra chooses the
                // content, while menu_watch passes none.
                intent = new Intent(activity, MenuWatchActivity.class);
                intent.putExtra(MenuWatchActivity.bundleId, MenuWatchActivity.bundleFavoriteContent);
                break;
            case "menu_pauses":
                intent = new Intent(activity, MenuWatchActivity.class);
                intent.putExtra(MenuWatchActivity.bundleId, MenuWatchActivity.bundlePausedContent);
                break;
            case "menu_locked":
                intent = new Intent(activity, MenuLockedActivity.class);
                break;
            case "menu_parental":
                intent = new Intent(activity, MenuParentalActivity.class);
                break;
            case "menu_info":
                intent = new Intent(activity, MenuInfoActivity.class);
                break;
            default:
                break;
        }
        // A key without a case starts nothing.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
        // the channels screen stays underneath; any other drawer screen is replaced
        if (!(activity instanceof ChannelsActivity)) {
            activity.finish();
        }
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Recycled rows are reused, so every field below is set on each call.
                row = LayoutInflater.from(activity).inflate(R.layout.drawer_item, parent, false);
            }
            MenuItem item = items.get(position);
            boolean current = item.key.equals(activity.getActivityMenuId());
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(current ? item.selectedIcon : item.icon);
            ((TextView) row.findViewById(R.id.name)).setText(item.title);
            // Non-current rows get a transparent background explicitly, so a recycled row does not
            // keep an earlier highlight.
            row.setBackgroundResource(current ? R.color.menu_item_selected : android.R.color.transparent);
            return row;
        }
    }
}
