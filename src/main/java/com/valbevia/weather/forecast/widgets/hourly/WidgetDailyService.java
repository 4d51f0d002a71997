/*
 * The widget host binds this service to get a DailyWidgetFactory for the widget named in the
 * intent.
 */
package com.valbevia.weather.forecast.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyWidgetFactory(this, intent);
    }
}
