/*
 * Collects an album id, a hobby id or a page URL and opens BrowserActivity with all three as
 * extras; a button press or the keyboard action key both lead to go(). On creation it also checks
 * for a newer app version at most once every three days. The last-check time is kept in Prefs
 * under "version_check".
 */
package net.valrevio;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.baseokhttp.HttpRequest;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    EditText editAlbum, editHobby, editUrl;
    Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editAlbum = findViewById(R.id.edit_album_id);
        editHobby = findViewById(R.id.edit_hobby_id);
        editUrl = findViewById(R.id.edit_url);
        btnOk = findViewById(R.id.btn_ok);

        editAlbum.setOnEditorActionListener(imeClick);
        editHobby.setOnEditorActionListener(imeClick);
        editUrl.setOnEditorActionListener(imeClick);
        btnOk.setOnClickListener(v -> {
            go();
        });
        checkVersion();
    }

    TextView.OnEditorActionListener imeClick = (v, actionId, event) -> {
        // event is null when the soft keyboard's action key is used
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            go();
            return false;
        }
        return true;
    };

    private void go(){
        String albumId = editAlbum.getText().toString();
        String hobbyId = editHobby.getText().toString();
        String url = editUrl.getText().toString();

        // A query is sent if any one field is non-empty. The receiving activity decides which
        // field wins.
        if (albumId.length() == 0 && hobbyId.length() == 0 && url.length() == 0){
            Toast.makeText(MainActivity.this, "請輸入要查詢的內容", Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("albumId", albumId);
            intent.putExtra("hobbyId", hobbyId);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * 版本更新檢驗
     */
    private void checkVersion(){
        long lastCheckVersion = (new Prefs(this)).getLongValue("version_check");
        long now = System.currentTimeMillis();
        // 1000*60*60*24*3 = 259,200,000 ms (three days), which still fits in an int. With no
        // stored time the value is 0, so the first launch always checks.
        if (now - lastCheckVersion > 1000 * 60 * 60 * 24 * 3){
            HttpRequest.POST(MainActivity.this, Server.version(), null, (response, error) -> {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    int newCode = json.getJSONObject("map").getInt("versionCode");
                    String newName = json.getJSONObject("map").getString("versionName");
                    String downloadUrl = json.getJSONObject("map").getString("url");
                    // The check time is saved only when no newer build exists or the reply fails
                    // to parse. Showing the dialog leaves it unsaved, so a user who declines is
                    // asked again on the next launch.
                    if (newCode > Utils.getVersionCode(MainActivity.this)) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("版本更新")
                                .setMessage("有新版本，是否更新？")
                                .setNegativeButton("暫不更新", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setPositiveButton("更新", (dialog, which) -> {
                                    dialog.dismiss();
                                    // downloadUrl comes straight from the server reply and is
                                    // handed to Utils.openLink.
                                    Utils.openLink(MainActivity.this, downloadUrl);
                                })
                                .create().show();
                    }else{
                        (new Prefs(MainActivity.this)).setLongValue("version_check", now);
                    }
                }catch (Exception e){
                    (new Prefs(MainActivity.this)).setLongValue("version_check", now);
                    e.printStackTrace();
                }
            });
        }
    }
}
