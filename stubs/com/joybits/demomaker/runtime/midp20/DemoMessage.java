/*
 * Stand-in for com.joybits.demomaker.runtime.midp20.DemoMessage, the demo-version runtime that
 * no registry serves. It only keeps the MIDlet and ends it.
 */
package com.joybits.demomaker.runtime.midp20;

import javax.microedition.midlet.MIDlet;

public class DemoMessage {

    private static MIDlet midlet;

    public static void startApp(MIDlet m) {
        midlet = m;
    }

    public static void notifyDestroyed() {
        midlet.notifyDestroyed();
    }
}
