/*
 * Home-screen search widget: tapping the widget body sends "goto_search" to MusicService, and
 * tapping the voice view sends "voice_command", on every placed instance.
 */
package com.pelrabex.apps.proplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.services.MusicService;

/**
 * Implementation of App Widget functionality.
 */
public class MusicSearchWidget extends AppWidgetProvider {

    RemoteViews myWidget;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        RemoteViews myWidget = new RemoteViews(context.getPackageName(), R.layout.search_widget_layout);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        ComponentName thisWidget = new ComponentName(context, MusicSearchWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Covers every instance of this provider, not just the ids in the update, so each one gets
        // both click handlers.
        for (int thisWidgetId : allWidgetIds) {
            myWidget = new RemoteViews(context.getPackageName(), R.layout.search_widget_layout);

            Intent intent = new Intent(context, MusicService.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.putExtra("command", "goto_search");
            // Request codes 5 and 6 stay clear of the 0 to 4 used by MusicPlayerWidget, so these
            // intents and their command extras are not merged with the player buttons.
            PendingIntent pendingIntent = PendingIntent.getService(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The click target is the whole layout, so any tap outside voiceCommandView, which has
            // its own handler below, opens search.
            myWidget.setOnClickPendingIntent(R.id.searchWidgetLayout, pendingIntent);


            Intent commandIntent = new Intent(context, MusicService.class);
            commandIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            commandIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            commandIntent.putExtra("command", "voice_command");
            PendingIntent commandPendingIntent = PendingIntent.getService(context, 6, commandIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.voiceCommandView, commandPendingIntent);

            // The handlers take effect only once this call pushes the views to the instance.
            appWidgetManager.updateAppWidget(thisWidgetId, myWidget);
        }
    }
}
