package util.sequences;

import java.util.Iterator;

import callbacks.PermissionRequester;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;

/**
 * mode records which constructor was used. Mode 0 maps the elements of another SplitSequence through a
 * PermissionRequester, and mode 1 wraps a non-null input string with a function.
 */
public final class SplitSequence implements Sequence {
    public final int mode;
    public final Object source;
    public final Lambda function;

    public SplitSequence(SplitSequence source, PermissionRequester transform) {
        this.mode = 0;
        this.source = source;
        this.function = transform;
    }

    public SplitSequence(String input, Function2 function) {
        this.mode = 1;
        Intrinsics.checkNotNullParameter(input, "input");
        this.source = input;
        this.function = (Lambda) function;
    }

    @Override
    public final Iterator iterator() {
        // Any value other than 0 falls through to the DelimitedRangesIterator, which is the path mode 1
        // takes.
        switch (this.mode) {
            case 0:
                return new TransformingIterator(this);
            default:
                return new DelimitedRangesIterator(this);
        }
    }
}
