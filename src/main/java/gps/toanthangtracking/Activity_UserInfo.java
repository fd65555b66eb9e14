/*
 * Shows and edits the signed-in user's profile. On create, LoadUserInfor fetches the profile on a
 * background thread into the string fields. It then, on the UI thread, copies them into the edit
 * boxes or, on failure, hides the update button. The update button runs UpdateUser, which reads
 * the boxes back into the same fields, checks them and sends them on a background thread. The
 * shared ok and msg fields carry each request's outcome from the worker to the UI-thread callback,
 * and a successful update returns to MainActivity.
 */
package gps.toanthangtracking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class Activity_UserInfo extends AppCompatActivity {
    private EditText edfullname, edemail, edplate, edphone, edaddress, edmst;
    private TextView tvusername;
    private Button btnUpdate;

    /**
     * Shared between the UI thread and the background workers: loaded values land here, and
     * UpdateUser overwrites them from the edit boxes before sending. mst is never read back from a
     * box, so the value loaded from the server is sent unchanged.
     */
    private String fullname = "", email = "", plate = "", phone = "", address = "", mst = "";
    /**
     * Outcome of the latest request; only the exact string OK counts as success. msg is set only
     * by a reply that holds a Msg key and is never cleared, so it keeps its value across later
     * updates.
     */
    private String ok = "OK", msg = "";

    private View.OnClickListener update_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UpdateUser();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        btnUpdate = findViewById(R.id.btnchange_userinfor);
        btnUpdate.setOnClickListener(update_click);

        LoadUserInfor();
    }

    private void LoadUserInfor() {
        try {
            tvusername = findViewById(R.id.tvusername_userinfor);
            // The username comes from Common and is shown at once, whatever the network result.
            tvusername.setText(Common.Username);

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    // Reset first so a null response, which skips parsing, still counts as
                    // failure.
                    ok = "FAIL";
                    try {
                        String data = Common.getDataFromInter(Common.GetUrlUserInfor());
                        if (data != null) {
                            JSONObject dataJS = new JSONObject(data);
                            // getString throws on a missing key, and the load then counts as
                            // failed.
                            ok = dataJS.getString("ok");
                            fullname = dataJS.getString("fullname");
                            email = dataJS.getString("email");
                            plate = dataJS.getString("plate");
                            phone = dataJS.getString("phone");
                            mst = dataJS.getString("mst");
                            address = dataJS.getString("address");
                        }

                    } catch (Exception ex) {
                        ok = "FAIL";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a reply whose ok key is exactly OK fills the boxes; mst is
                            // loaded but has no box filled here.
                            if (ok.equals("OK")) {
                                edfullname = findViewById(R.id.edfullname_userinfor);
                                edemail = findViewById(R.id.edemail_userinfor);
                                edplate = findViewById(R.id.edplate_userinfor);
                                edphone = findViewById(R.id.edphone_userinfor);
                                edaddress = findViewById(R.id.edadress_userinfor);

                                edfullname.setText(fullname);
                                edemail.setText(email);
                                edplate.setText(plate);
                                edphone.setText(phone);
                                edaddress.setText(address);
                            } else {
                                // Hiding the button keeps UpdateUser from running on boxes that
                                // were never filled.
                                btnUpdate = (Button) findViewById(R.id.btnchange_userinfor);
                                btnUpdate.setVisibility(View.GONE);

                                Toast.makeText(getApplicationContext(), R.string.userinfor_error, Toast.LENGTH_LONG).show();
                            }


                        }
                    });
                }
            });

        } catch (Exception ex) {

        }

    }

    private void UpdateUser() {
        try {
            // Views are looked up again because the load callback assigns them only on success.
            edfullname = findViewById(R.id.edfullname_userinfor);
            edemail = findViewById(R.id.edemail_userinfor);
            edplate = findViewById(R.id.edplate_userinfor);
            edphone = findViewById(R.id.edphone_userinfor);
            edaddress = findViewById(R.id.edadress_userinfor);

            fullname = edfullname.getText().toString();
            email = edemail.getText().toString();
            plate = edplate.getText().toString();
            phone = edphone.getText().toString();

            address = edaddress.getText().toString();

            // Set before the checks so that a null reply, or one without an OK key, ends as a
            // failure.
            ok = "FAIL";
            // Checks run in this order and stop at the first failure, each with its own toast;
            // e.g. a phone of 8 characters such as 12345678 is rejected before the name is looked
            // at. Email and plate are not checked.
            if (phone.length() < 9) {
                Toast.makeText(getApplicationContext(), R.string.userinfor_phone_unvalid, Toast.LENGTH_LONG).show();
                return;
            }
            if (fullname.length() == 0) {
                Toast.makeText(getApplicationContext(), R.string.userinfor_hoten_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (address.length() == 0) {
                Toast.makeText(getApplicationContext(), R.string.userinfor_diachi_empty, Toast.LENGTH_LONG).show();
                return;
            }

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The reply uses the keys OK and Msg, in a different case from the load
                        // reply's ok.
                        String data = Common.getDataFromInter(Common.GetUrlUpdateUserInfor(fullname, email, phone, mst, address, plate));
                        if (data != null) {
                            JSONObject dataJS = new JSONObject(data);
                            ok = dataJS.getString("OK");
                            msg = dataJS.getString("Msg");
                        }

                    } catch (Exception ex) {

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success shows a toast, opens MainActivity with NOTIFICATION_ID 0 and
                            // finishes this screen. Failure shows the server's Msg if it is
                            // non-empty, else the generic error.
                            if (ok.equals("OK")) {
                                Toast.makeText(getApplicationContext(), R.string.userinfor_success, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("NOTIFICATION_ID", 0);
                                startActivity(intent);
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), msg.length() > 0 ? msg : getString(R.string.userinfor_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {

        }

    }

    public void onResume() {   // After a pause OR at startup
        super.onResume();
    }


}
