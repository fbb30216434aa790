/*
 * Wraps the app's private SharedPreferences file named global, with a getter and setter pair for
 * each stored value: keys, the login flag, employee and account fields, and the password. Each
 * setter writes with commit, so the value is on disk before it returns. Each getter falls back to
 * an empty string, or to false for isLogin, when the key is absent. Every SP instance reads and
 * writes the same file; API_Post and send_log each create their own.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SP {
    Context context;
    SharedPreferences sp;

    public SP(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. The fixed name global is shared by every
        // instance.
        sp = context.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public void set_tkey(String tkey) {
        // commit blocks the calling thread until the write finishes and returns its result, which
        // is ignored here.
        sp.edit().putString("tkey", tkey).commit();
    }

    public String get_tkey() {
        // A missing key gives an empty string, never null.
        String tkey = sp.getString("tkey", "");
        return tkey;
    }

    public void set_ts(String ts) {
        sp.edit().putString("ts", ts).commit();
    }

    public String get_ts() {
        String ts = sp.getString("ts", "");
        return ts;
    }

    public void set_isLogin(boolean isLogin) {
        sp.edit().putBoolean("isLogin", isLogin).commit();
    }

    public boolean get_isLogin() {
        // Defaults to false, so a fresh install or a cleared store reads as logged out.
        boolean isLogin = sp.getBoolean("isLogin", false);
        return isLogin;
    }

    public void set_name(String name) {
        sp.edit().putString("name", name).commit();
    }

    public String get_name() {
        String name = sp.getString("name", "");
        return name;
    }

    public void set_emp_id(String emp_id) {
        sp.edit().putString("emp_id", emp_id).commit();
    }

    public String get_emp_id() {
        String emp_id = sp.getString("emp_id", "");
        return emp_id;
    }

    public void set_emp_dep(String emp_dep) {
        sp.edit().putString("emp_dep", emp_dep).commit();
    }

    public String get_emp_dep() {
        String emp_dep = sp.getString("emp_dep", "");
        return emp_dep;
    }

    public void set_akey(String akey) {
        sp.edit().putString("akey", akey).commit();
    }

    public String get_akey() {
        String akey = sp.getString("akey", "");
        return akey;
    }

    public void set_skey(String skey) {
        // Logs only that skey was set, not its value.
        Log.d("skey", "set_skey");
        sp.edit().putString("skey", skey).commit();
    }

    public String get_skey() {
        // global_var.send_log concatenates this with akey and p_sub_id to compute the request
        // sign.
        String skey = sp.getString("skey", "");
        return skey;
    }

    public void set_vkey(String vkey) {
        sp.edit().putString("vkey", vkey).commit();
    }

    public String get_vkey() {
        String vkey = sp.getString("vkey", "");
        return vkey;
    }

    public void set_ekey(String ekey) {
        sp.edit().putString("ekey", ekey).commit();
    }

    public String get_ekey() {
        String ekey = sp.getString("ekey", "");
        return ekey;
    }

    public void set_no(String no) {
        sp.edit().putString("no", no).commit();
    }

    public String get_no() {
        String no = sp.getString("no", "");
        return no;
    }

    public void set_p_sub_id(String p_sub_id) {
        sp.edit().putString("p_sub_id", p_sub_id).commit();
    }

    public String get_p_sub_id() {
        String p_sub_id = sp.getString("p_sub_id", "");
        return p_sub_id;
    }

    public void set_p_id_no(String p_id_no) {
        sp.edit().putString("p_id_no", p_id_no).commit();
    }

    public String get_p_id_no() {
        String p_id_no = sp.getString("p_id_no", "");
        return p_id_no;
    }

    public void set_p_id(String p_id) {
        sp.edit().putString("p_id", p_id).commit();
    }

    public String get_p_id() {
        String p_id = sp.getString("p_id", "");
        return p_id;
    }

    public void set_p_co_id(String p_co_id) {
        sp.edit().putString("p_co_id", p_co_id).commit();
    }

    public String get_p_co_id() {
        String p_co_id = sp.getString("p_co_id", "");
        return p_co_id;
    }

    public void set_emp_no(String emp_no) {
        sp.edit().putString("emp_no", emp_no).commit();
    }

    public String get_emp_no() {
        String emp_no = sp.getString("emp_no", "");
        return emp_no;
    }

    public void set_pw(String pw) {
        sp.edit().putString("pw", pw).commit();
    }
    public String get_pw() {
        String pw = sp.getString("pw", "");
        return pw;
    }
    /**
     * Removes every entry, including login state and keys, after which every getter returns its
     * default.
     */
    public void clear(){
        sp.edit().clear().commit();
    }
}
