// Stand-in for Firebase's FirebaseApp (firebase-common; Firebase is not on Maven Central). A plain stand-in
// with the members the app calls: it acts as the one configured default app, so the analytics sink runs.

package com.google.firebase;

import android.content.Context;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = Collections.singletonList(new FirebaseApp());

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return APPS;
    }
}
