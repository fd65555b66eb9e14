/*
 * Shows the signed-in user's profile in editable fields and sends edits back to the server.
 * onViewCreated disables the update button and calls LoadUserInfor. LoadUserInfor shows
 * Common.Username and fetches the profile on a background executor into the string fields. Then,
 * on the UI thread, it either fills the six edit fields and enables the button, or hides the
 * button and shows an error toast. UpdateUser copies the edit fields back into the same string
 * fields, sends them in one URL, and reports the outcome through the shared ok flag.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class UserInfor extends Fragment {
    private TextView tvusername=null;
    /**
     * Only edaddress has an initializer. All six stay null until looked up by ID, and each method
     * looks them up again before use.
     */
    private EditText edfullname,edemail,edplate,edphone,edmst,edaddress=null;
    private Button btnUpdate=null;
    /**
     * Profile values shared between the background request and the UI-thread callback. The load
     * fills them from the reply; UpdateUser fills them from the edit fields before sending.
     */
    private String fullname="";
    private String email="";
    private String plate="";
    private String phone="";
    private String address="";
    private String mst="";
    /**
     * A result flag set from the server reply on a background thread and read on the UI thread.
     * The load reads the key "ok", while the update reads "OK"; both reset the flag to "FAIL"
     * first, and the load sets it back to "FAIL" when a key is missing.
     */
    private String ok="OK";

    public UserInfor() {
        // Required empty public constructor
    }

    private View.OnClickListener update_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is enabled only after a successful load.
            UpdateUser();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the container's context in the shared Common.thisContext, which the toasts in
        // this class use.
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_user_infor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers this screen in shared state and closes any open popup.
        Common.framelayout_current = "userinfor";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // The update button is wired before loading, is enabled once the load reports OK, and is
        // hidden if it does not.
        btnUpdate=(Button) getView().findViewById(R.id.btnchange_userinfor);
        btnUpdate.setOnClickListener(update_click);
        btnUpdate.setEnabled(false);

        LoadUserInfor();
    }

    private void LoadUserInfor()
    {
        try
        {
            // The user name comes from shared state, not from the profile reply.
            tvusername=(TextView) getView().findViewById(R.id.tvusername_userinfor);
            tvusername.setText(Common.Username);

            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    ok="FAIL";
                    try
                    {
                        String url= Common.GetUrlUserInfor();
                        String result = Common.getDataFromInter(url);
                        // A null reply skips parsing and leaves ok at FAIL.
                        if(result !=null)
                        {
                            JSONObject json=new JSONObject(result);
                            // Keys are read in order, and a missing key throws.
                            ok=json.getString("ok");
                            // If a later key is missing, the catch resets ok to FAIL even though
                            // ok was already read. Fields read before the failure keep their new
                            // values.
                            fullname=json.getString("fullname");
                            email=json.getString("email");
                            plate=json.getString("plate");
                            phone=json.getString("phone");
                            mst=json.getString("mst");
                            address=json.getString("address");
                        }
                    }
                    catch(Exception ex)
                    {
                        ok="FAIL";
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Posted after the request, so the fragment may have lost its view by
                            // then; in that case nothing is touched.
                            if (getView() == null) {
                                return;
                            }

                            // Exact, case-sensitive match on the value from the reply.
                            if(ok.equals("OK"))
                            {
                                edfullname=(EditText)getView().findViewById(R.id.edfullname_userinfor);
                                edemail=(EditText)getView().findViewById(R.id.edemail_userinfor);
                                edplate=(EditText)getView().findViewById(R.id.edplate_userinfor);
                                edphone=(EditText)getView().findViewById(R.id.edphone_userinfor);
                                edmst=(EditText)getView().findViewById(R.id.edmst_userinfor);
                                edaddress=(EditText)getView().findViewById(R.id.edadress_userinfor);

                                edfullname.setText(fullname);
                                edemail.setText(email);
                                edplate.setText(plate);
                                edphone.setText(phone);
                                edmst.setText(mst);
                                edaddress.setText(address);
                                btnUpdate.setEnabled(true);
                            }
                            else
                            {
                                // The button is looked up again by ID before it is hidden.
                                btnUpdate=(Button) getView().findViewById(R.id.btnchange_userinfor);
                                btnUpdate.setVisibility(View.GONE);
                                Toast.makeText(Common.thisContext, R.string.userinfor_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Copies the six edit fields into the string fields on the UI thread before the request, so
     * the background runnable sends the values as they were at click time. The URL builder
     * receives them in the order fullname, email, phone, mst, address, plate. If the view or a
     * field is missing, the exception is swallowed and no request or toast follows.
     */
    private void UpdateUser() {
        try {
            edfullname=(EditText)getView().findViewById(R.id.edfullname_userinfor);
            edemail=(EditText)getView().findViewById(R.id.edemail_userinfor);
            edplate=(EditText)getView().findViewById(R.id.edplate_userinfor);
            edphone=(EditText)getView().findViewById(R.id.edphone_userinfor);
            edmst=(EditText)getView().findViewById(R.id.edmst_userinfor);
            edaddress=(EditText)getView().findViewById(R.id.edadress_userinfor);

            fullname=edfullname.getText().toString();
            email=edemail.getText().toString();
            plate=edplate.getText().toString();
            phone=edphone.getText().toString();
            mst=edmst.getText().toString();
            address=edaddress.getText().toString();

            ok="FAIL";
            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                       try {
                           String url = Common.GetUrlUpdateUserInfor(fullname,email,phone,mst,address,plate);
                           String result = Common.getDataFromInter(url);
                           // A null reply, a reply that is not JSON, or a missing OK key leaves
                           // the flag at FAIL.
                           if (result != null) {
                               JSONObject json = new JSONObject(result);
                               ok = json.getString("OK");
                           }
                       }
                       catch(Exception ex) {}

                        // The outcome is posted back to the main thread through the activity
                        // captured before the request.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(ok.equals("OK"))
                                {
                                    Toast.makeText(Common.thisContext, R.string.userinfor_success, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(Common.thisContext, R.string.userinfor_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
        } catch (Exception ex) {}
    }

    //--------Function Default-------------
    @Override
    public void onAttach(Context context) {
        // These lifecycle overrides only call the superclass.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
