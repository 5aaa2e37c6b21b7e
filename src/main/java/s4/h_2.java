package s4;

import java.util.Iterator;

import callbacks.PermissionRequester;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;

import t4.b_2;

/**
 * a records which constructor was used. Mode 0 maps the elements of another h_2 through a
 * PermissionRequester, and mode 1 wraps a non-null input string with a function.
 */
public final class h_2 implements Sequence {
    public final int a;
    public final Object b;
    public final Lambda c;

    public h_2(h_2 source, PermissionRequester transform) {
        this.a = 0;
        this.b = source;
        this.c = transform;
    }

    public h_2(String input, Function2 function) {
        this.a = 1;
        Intrinsics.checkNotNullParameter(input, "input");
        this.b = input;
        this.c = (Lambda) function;
    }

    @Override
    public final Iterator iterator() {
        // Any value other than 0 falls through to the t4.b_2 iterator, which is the path mode 1
        // takes.
        switch (this.a) {
            case 0:
                return new g_2(this);
            default:
                return new b_2(this);
        }
    }
}
