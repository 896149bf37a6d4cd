/*
 * A background task tied to a widget, which shows the widget's progress indicator before the work
 * and hides it afterwards.
 */
package app.widget.animation;

import app.util.BackgroundTask;

import java.lang.ref.WeakReference;

import org.zenvovel.widget.BaseWidget;

public abstract class WidgetTask<W extends BaseWidget,Params,Progress,Result> extends BackgroundTask<Params,Progress,Result> {
    /**
     * A weak reference, so a pending task does not keep the widget alive. Once the widget is
     * collected, getWidget returns null and both hooks skip it.
     */
    public final WeakReference<W> widgetRef;

    public WidgetTask(W widget) {
        widgetRef = new WeakReference<>(widget);
    }

    public final W getWidget() {
        return widgetRef.get();
    }

    @Override
    public final void onPreExecute() {
        final W widget = getWidget();
        if (widget != null) {
            widget.showProgress();
        }
    }

    @Override
    public final void onPostExecute() {
        final W widget = getWidget();
        if (widget != null) {
            widget.hideProgress();
        }
    }
}
