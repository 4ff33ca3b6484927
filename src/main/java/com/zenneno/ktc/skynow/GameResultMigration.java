/*
 * Upgrades the stored GameResult schema one step at a time. Version 0 gains the nightName and
 * dayName string fields. It then bumps oldVersion so the same call runs the version-1 step, which
 * adds nightTime and dayTime.
 */
package com.zenneno.ktc.skynow;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class GameResultMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            RealmObjectSchema gameResultSchema = schema.get("GameResult");
            gameResultSchema
                    .addField("nightName", String.class)
                    .addField("dayName", String.class);
            oldVersion++;
        }

        if (oldVersion == 1) {
            RealmObjectSchema gameResultSchema = schema.get("GameResult");
            gameResultSchema
                    .addField("nightTime", String.class)
                    .addField("dayTime", String.class);
        }
    }
}
