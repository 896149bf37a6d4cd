package app.util;

/** A task's two hooks: one run before its work, one after it. */
public abstract class BackgroundTask<Params, Progress, Result> {
    public void onPreExecute() {
    }

    public void onPostExecute() {
    }
}
