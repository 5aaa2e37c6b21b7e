// Stands in for the measurement SDK's interface (AppMeasurementSdk's calls) that app.analytics.AnalyticsBridge implements.
package E1;

import android.os.Bundle;
import java.util.List;
import java.util.Map;

public interface e1_2 {
    int c(String origin);

    String d();

    long e();

    String f();

    void i(Bundle conditionalProperty);

    void j(String adUnitId);

    String p();

    void q(String name, String origin, Bundle params);

    String r();

    void s(String origin, String name, Bundle params);

    List t(String origin, String prefix);

    void u(String adUnitId);

    Map v(String origin, String prefix, boolean includeInternal);
}
