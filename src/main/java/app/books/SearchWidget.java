/*
 * Supplies a home-screen widget whose two buttons launch the app. One button sends the search
 * action to MainActivity, and the other opens ScanActivity. Both go through immutable
 * PendingIntents that onUpdate attaches to every placed instance.
 */
package app.books;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget with two buttons: search (opens the app's search) and camera (opens the
 * scanner). onUpdate draws the two buttons and PendingIntents do the rest.
 */
public class SearchWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Every instance gets a freshly built RemoteViews; an empty id array updates nothing.
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    static RemoteViews views(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_search);
        // Request codes 1 and 2 differ per button; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent.
        PendingIntent s = PendingIntent.getActivity(ctx, 1, searchIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent c = PendingIntent.getActivity(ctx, 2, scanIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_search, s);
        v.setOnClickPendingIntent(R.id.widget_scan, c);
        return v;
    }

    static Intent searchIntent(Context ctx) {
        // NEW_TASK is needed to start from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // reuses a MainActivity already on top instead of stacking another.
        return new Intent(MainActivity.ACTION_SEARCH).setClass(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static Intent scanIntent(Context ctx) {
        return new Intent(ctx, ScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static int count(Context ctx) {
        // The number of widgets from this provider on the home screen; 0 when none is placed.
        return AppWidgetManager.getInstance(ctx).getAppWidgetIds(
                new ComponentName(ctx, SearchWidget.class)).length;
    }
}
