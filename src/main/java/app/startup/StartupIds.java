/*
 * Holds a single integer constant, androidx_startup, for other code to reference.
 */
package app.startup;

public abstract class StartupIds {
    public static final int androidx_startup = 2131820644;
}
