package app.util;

/** Work done away from the main thread; the steps before and after it run on the main thread. */
public abstract class BackgroundTask<Params, Progress, Result> {
    public void onPreExecute() {
    }

    public void onPostExecute() {
    }
}
