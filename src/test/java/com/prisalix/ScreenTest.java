package com.prisalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** A job test over a screen: the user's actions on it, through its views and menus only. */
abstract class ScreenTest {
    final Class<? extends Activity> type;
    Host host;
    Activity screen;

    ScreenTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    void open() {
        screen = host.open(type);
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** The text a view shows. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows of the screen's list. */
    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The screen's track array files, titles, descriptions or types. */
    String[] tracks(String array) {
        // A screen that extends another plays its base's tracks.
        Class<?> owner = type;
        int id;
        while ((id = screen.getResources().getIdentifier(owner.getSimpleName() + "_track_" + array, "array", "com.prisalix")) == 0) {
            owner = owner.getSuperclass();
        }
        return screen.getResources().getStringArray(id);
    }

    String track(String array, int i) {
        return tracks(array)[i];
    }

    /** Row i's title, description or status. */
    String row(int i, int id) {
        return text(list(screen).getChildAt(i), id);
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Selects an item of the options menu the screen made. */
    void option(int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /** The context menu of row i, as a long press opens it. */
    ContextMenu contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The labels of the context menu of row i. */
    List<String> contextLabels(int row) {
        List<String> labels = new ArrayList<>();
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    /** Selects the item labelled label in the context menu of row i. */
    void contextItem(int row, int label) {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(label))) {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " in " + contextLabels(row));
    }
}
