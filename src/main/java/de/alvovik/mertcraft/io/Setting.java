package de.alvovik.mertcraft.io;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;

import java.util.UUID;

public class Setting {
    public static String USERNAME;
    public static final UUID ID;
    /** The game server's host; a run points it elsewhere with -Dserver.host=... */
    public static final String HOST = System.getProperty("server.host", "203.0.113.10");
    
    static {
        Preferences preferences = Gdx.app.getPreferences("HswCraft");
        FileHandle nameslist = Gdx.files.internal("nameslist.txt");
        String[] names = nameslist.readString().split("\n");
        // MathUtils.random(n) includes n, so length-1 covers every index. A name is picked only
        // while none is stored yet; Settings stores the one typed in.
        if (!preferences.contains("username")) preferences.putString("username", names[MathUtils.random(names.length-1)]);
        if (!preferences.contains("id")) preferences.putString("id", UUID.randomUUID().toString());
        USERNAME = preferences.getString("username");
        ID = UUID.fromString(preferences.getString("id"));
        preferences.flush();
    }
}
