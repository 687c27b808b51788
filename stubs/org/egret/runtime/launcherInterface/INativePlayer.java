// Stand-in for the Egret engine's player interface: only the callback type that the project uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A Java function that the game's JavaScript calls by name. */
    interface INativeInterface {
        void callback(String message);
    }
}
