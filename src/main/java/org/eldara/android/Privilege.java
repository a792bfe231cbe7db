package org.eldara.android;

/**
 * What the app may do beyond an ordinary app: run as the system uid, run commands as root through
 * su, or neither.
 */
enum Privilege {
    NONE, ROOT, SYSTEM;

    static Privilege get() {
        if (android.os.Process.myUid() == android.os.Process.SYSTEM_UID)
            return SYSTEM;
        // Root when su runs a command as uid 0.
        Shell.Result r = new Shell(true).run(10, "id", "-u");
        return r.ok() && r.out.trim().equals("0") ? ROOT : NONE;
    }

    /** A root shell for ROOT, a plain one otherwise. */
    Shell shell() {
        return new Shell(this == ROOT);
    }
}
