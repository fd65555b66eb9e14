package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void signsInAndListsVehicles() throws Exception {
        final MainActivity main = signIn("demo", "123456");
        waitUntil("rows", () -> {
            ListView lv = main.findViewById(R.id.lvVehicleTracking);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 3;
        });
        ListView lv = main.findViewById(R.id.lvVehicleTracking);
        System.out.println(((VehicleItem) lv.getAdapter().getItem(0)).getVehStatusApp());
    }
}
