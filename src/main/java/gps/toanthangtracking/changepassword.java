/*
 * A fragment with a form for changing the user's password. A button click first runs CheckValid,
 * which shows a message and stops on an empty current password, an empty new password or
 * confirmation, or a mismatch. When the form passes, ChangePassword calls the server on a
 * background thread, parses Status and Token from the JSON reply, and then switches to the UI
 * thread to act on the status. On status 0 the new token and a SHA-256 hash of the new password
 * are stored in Common, and the hash is saved to the "userdata" preferences. Statuses 1 and 2 show
 * failure messages.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class changepassword extends Fragment {

    /**
     * Status 2 is the value that shows the error toast. Each attempt starts from it, so an attempt
     * that gets no data reports an error.
     */
    private int status = 2;
    /**
     * Written on the background thread and read afterwards on the UI thread. It keeps the last
     * token received.
     */
    private String Token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Common.thisContext is the context used by the toasts below, so it must be set before any
        // click.
        Common.thisContext = container.getContext();
        View v = inflater.inflate(R.layout.fragment_changepassword, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Registers this screen as the current one in Common and calls DismissPopupWindow before
        // wiring the button.
        Common.framelayout_current = "changepassword";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        // Gán sự kiện click cho nút đổi mật khẩu
        Button btnChangepassword  = (Button) view.findViewById(R.id.btnChangepassword);
        btnChangepassword.setOnClickListener(changepassword_click);
    }

    private View.OnClickListener changepassword_click = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The fields are read again after validation, because CheckValid only decides whether
            // to continue.
            if(CheckValid()){

                EditText edPassword_Cur  = (EditText) getView().findViewById(R.id.edPassword_cur);
                EditText edPassword_New = (EditText) getView().findViewById(R.id.edPassword_new);

                String password_cur = edPassword_Cur.getText().toString();
                String password_new = edPassword_New.getText().toString();
                ChangePassword(password_cur, password_new);
            }
        }
    };

    private boolean CheckValid(){

        // This stays false on every early return, and only passing all three checks returns true.
        // Example: current "abc", new "x1" and confirm "x2" fail at the equality check.
        boolean isCheck = false;
        EditText edPassword_Cur  = (EditText) getView().findViewById(R.id.edPassword_cur);
        EditText edPassword_New = (EditText) getView().findViewById(R.id.edPassword_new);
        EditText edPassword_New_Confirm = (EditText) getView().findViewById(R.id.edPassword_newconfirm);

        String password_cur = edPassword_Cur.getText().toString();
        String password_new = edPassword_New.getText().toString();
        String password_new_confirm = edPassword_New_Confirm.getText().toString();

        // Kiểm tra mật khẩu cũ
        if(password_cur.trim().length() == 0){
            Common.ShowToast(Common.thisContext, getString(R.string.changepassword_passcurrentempty));
            return isCheck;
        }

        // Kiểm tra mật khẩu mới
        if(password_new.trim().length() == 0 || password_new_confirm.trim().length() == 0){
            Toast.makeText(Common.thisContext, R.string.changepassword_passnewempty, Toast.LENGTH_LONG).show();
            return isCheck;
        }else{
            // trim is used only for the emptiness test, so a password of only spaces counts as
            // empty. equals compares the untrimmed text with case, so "pass " and "pass" differ.
            if(!password_new.equals(password_new_confirm)){
                Toast.makeText(Common.thisContext, R.string.changepassword_passwordnewincorrect, Toast.LENGTH_LONG).show();
                return isCheck;
            }
        }

        isCheck = true;
        return isCheck;

    }

    private void ChangePassword( final String PasswordCur, final String PasswordNew){

        // Captured on the UI thread before the background work starts, because the Runnable later
        // posts back through this activity.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // If the request throws, or parsing fails before Status is read, status stays 2.
                // If reading Token throws after Status was read, the parsed status is kept.
                status = 2;
                try {
                    String data = Common.getDataFromInter(Common.GetUrlChangePassword(PasswordCur, PasswordNew));
                    // A null reply skips parsing and leaves status at 2.
                    if(data !=null){
                        JSONObject obj = new JSONObject(data);
                        status = obj.getInt("Status");
                        Token = obj.getString("Token");

                    }

                } catch (Exception e){
                    e.getMessage();
                }

                // Toasts and preference writes run on the UI thread after the request finishes,
                // whatever its outcome.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A status other than 0, 1 or 2 shows no message at all.
                        if(status == 0){
                            Common.Token = Token;
                            // The hash is kept instead of the plain new password, both in Common
                            // and in preferences.
                            Common.Password = Common.GetHash256(PasswordNew,"SHA-256");

                            // Lưu mật khẩu vào bộ nhớ Preference
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("userdata", Context.MODE_PRIVATE);
                            SharedPreferences.Editor myEdit = sharedPreferences.edit();
                            myEdit.putString("PasswordPref", Common.Password);
                            // commit writes the change to storage before it returns, on the UI
                            // thread.
                            myEdit.commit();

                            Toast.makeText(Common.thisContext, R.string.changepassword_success, Toast.LENGTH_LONG).show();

                        }else if(status == 1){
                            Toast.makeText(Common.thisContext, R.string.changepassword_nosucess, Toast.LENGTH_LONG).show();
                        }else if(status == 2){
                            Toast.makeText(Common.thisContext, R.string.changepassword_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
