package s4;

import b4.q_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import v1.f_2;

public abstract class d_2 extends e_2 {
    /**
     * An empty sequence returns q_2.o and a single element goes through f_2.n. Only two or more
     * elements produce a fresh ArrayList.
     */
    public static final List A(c_2 sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return q_2.o;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return f_2.n(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
