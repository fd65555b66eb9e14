/*
 * Prints, once the app has started and its support info has loaded, every visible text in the
 * login window, with adapter rows numbered and indented under their list.
 */
package gps.toanthangtracking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (README): starts the stand-in server, launches the manifest's launcher
 * activity as the host does, waits for what it loads and prints the texts the screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final LoginActivity login = startApp();
        // Print lists an AdapterView's rows only once an adapter is set, so printing earlier would
        // show the support list as empty.
        waitUntil("the support info", () -> ((AdapterView<?>) login.findViewById(R.id.lvSupportInfo)).getAdapter() != null);
        System.out.println("\n" + login.getClass().getSimpleName() + " (stand-in server at " + Common.urlService + ")");
        print(login.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text wins over hint. An empty field with hint Password prints "EditText:
            // [Password]", and a view with neither prints nothing.
            String shown = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Each row is built through getView with no recycled view, so every row prints, not
            // only the rows that are laid out. A null adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + (i + 1) + ":");
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
