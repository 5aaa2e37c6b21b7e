/*
 * Holds a boolean status and a non-null content string, with value equality over both fields.
 */
package app.config;

import com.google.android.gms.internal.measurement.L_2;

import kotlin.jvm.internal.Intrinsics;

//结果:状态和内容
public final class Result {
    /**
     * Both fields are public and mutable, so changing one after a Result is stored in a hash-based
     * collection changes its hash code.
     */
    public boolean status;
    public String content;

    public Result(String content, boolean status) {
        Intrinsics.checkNotNullParameter(content, "content");
        this.status = status;
        this.content = content;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Result)) {
            return false;
        }
        Result result = (Result) obj;
        return this.status == result.status && Intrinsics.areEqual(this.content, result.content);
    }

    @Override
    public final int hashCode() {
        // Example: content "ok" with status true hashes to "ok".hashCode() + 31; with status
        // false, to "ok".hashCode() alone.
        return this.content.hashCode() + ((this.status ? 1 : 0) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Result(status=");
        sb.append(this.status);
        sb.append(", content=");
        return L_2.q(sb, this.content, ')');
    }
}
