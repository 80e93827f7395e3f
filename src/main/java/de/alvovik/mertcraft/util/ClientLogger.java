/*
 * Routes the shared Log.ILogger calls to libGDX's Gdx.app logger, passing tag, message and
 * throwable through unchanged, so Gdx.app must already be set by a running libGDX application.
 */
package de.alvovik.mertcraft.util;

import com.badlogic.gdx.Gdx;

import de.alvovik.mertcraft.shared.log.Log;

public class ClientLogger implements Log.ILogger {

    @Override
    public void info(String tag, String msg) {
        Gdx.app.log(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Throwable throwable) {
        Gdx.app.log(tag, msg, throwable);
    }

    @Override
    public void warn(String tag, String msg) {
        // Warnings are sent to the error channel, so they print exactly like errors.
        Gdx.app.error(tag, msg);
    }

    @Override
    public void warn(String tag, String msg, Throwable throwable) {
        Gdx.app.error(tag, msg, throwable);
    }

    @Override
    public void error(String tag, String msg) {
        Gdx.app.error(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable t) {
        Gdx.app.error(tag, msg, t);
    }

    @Override
    public void debug(String tag, String msg) {
        // libGDX drops this output unless the application log level is set to debug.
        Gdx.app.debug(tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Throwable throwable) {
        Gdx.app.debug(tag, msg, throwable);
    }
}
