package androidx.recyclerview.widget;

import android.content.Context;

/** Stand-in for a shrunk AndroidX class (Google's Maven repository is not reachable here): a divider below each row of a vertical list. */
public class m_2 extends DividerItemDecoration {

    public m_2(Context context) {
        super(context, VERTICAL);
    }
}
