/*
 * Serves a widget's collection views by building a new TransparentDailyViewsFactory from this
 * service and the incoming intent.
 */
package com.valbevia.weather.forecast.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentDailyViewsFactory(this, intent);
    }

}
