package com.zenneno.ktc.skynow;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class SkyNowApplication extends Application {

    private static SkyNowApplication sInstance;

    /**
     * The id of the GameResult now on the main board; ResultsActivity marks it and never deletes it.
     */
    private long mGameResultID = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(2)
                .migration(new GameResultMigration())
                .build();
        Realm.setDefaultConfiguration(config);
    }

    public static SkyNowApplication getInstance() {
        return sInstance;
    }

    public long getGameResultID() {
        return mGameResultID;
    }

    public void setGameResultID(long id) {
        mGameResultID = id;
    }

    public NotificationManager getNotification() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
