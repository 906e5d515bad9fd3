/*
 * Picks a reachable API root at startup and keeps it in the shared static Server.root. A root
 * saved under "current_root" replaces the default first, and then a chain of nested check requests
 * walks the fallback roots, saving each one tried.
 */
package net.valrevio;

import android.app.Application;
import android.content.Context;

import com.kongzue.baseokhttp.HttpRequest;

public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
        checkServer();
    }

    private void checkServer(){
        String currentRoot = (new Prefs(App.this)).getStringValue("current_root");
        if (currentRoot != null && currentRoot.length() > 0){
            Server.root = currentRoot;
        }
        // Only a body of exactly "1" counts as reachable, and a null body also triggers fallback.
        // Server.root is set before each nested Server.check() call because that URL is built from
        // it, and each check starts only after the previous reply arrives.
        HttpRequest.POST(App.this, Server.check(), null, (response, error) -> {
            if (response == null || !response.equals("1")){
                Server.root = Server.backupRoot1;
                (new Prefs(App.this)).setStringValue("current_root", Server.backupRoot1);
                HttpRequest.POST(App.this, Server.check(), null, (response1, error1) -> {
                    if (response1 == null || !response1.equals("1")) {
                        Server.root = Server.backupRoot2;
                        (new Prefs(App.this)).setStringValue("current_root", Server.backupRoot2);
                        HttpRequest.POST(App.this, Server.check(), null, (response2, error2) -> {
                            if (response2 == null || !response2.equals("1")) {
                                // The chain ends by reverting to the first root without checking
                                // it again, so a saved root is always one of the three fixed
                                // roots.
                                Server.root = Server.firstRoot;
                                (new Prefs(App.this)).setStringValue("current_root", Server.firstRoot);
                            }
                        });
                    }
                });
            }
        });
    }
}
