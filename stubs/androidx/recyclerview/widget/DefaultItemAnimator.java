package androidx.recyclerview.widget;

/** Stand-in for AndroidX's DefaultItemAnimator (Google's Maven repository is not reachable here): the stand-in RecyclerView changes rows without animation. */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
