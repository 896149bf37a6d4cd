package app.reader.view;

import android.widget.Toast;

import f.b.l.w.h;

import org.zenvovel.text.widget.TextWidget;

public class BookInfoToast extends h {
    public BookInfoToast(TextWidget widget) {
        super(widget, f.b.l.o.a_2.class);
    }

    @Override
    public void b(f.b.l.o.b_2 node, f.b.l.o.b_2.a_2 info) {
        // Casts the node to f.b.l.o.a_2, the same class given to the superclass constructor.
        Toast.makeText(b.getContext(), ((f.b.l.o.a_2) node).a.l(), Toast.LENGTH_LONG).show();
    }
}
