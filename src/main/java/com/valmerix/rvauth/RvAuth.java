/*
 * Lazily created singleton entry point for authentication that forwards sign-in, registration,
 * sign-out, current-user lookup and listener registration to RvAuthCore.INSTANCE. The password,
 * email and sign-in-method calls ignore their arguments and return RvAuthCore.INSTANCE.noop().
 */
package com.valmerix.rvauth;

import java.util.List;

public final class RvAuth {
    /**
     * Volatile so a thread reading it outside the lock sees a fully published instance.
     */
    private volatile static RvAuth inst;

    RvAuth() {
    }

    public static RvAuth getInstance() {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock ensures racing threads call create() only once.
        if (inst == null) {
            synchronized (RvAuth.class) {
                if (inst == null) {
                    inst = RvAuthCore.INSTANCE.create();
                }
            }
        }
        return inst;
    }

    public RvUser getCurrentUser() {
        return RvAuthCore.INSTANCE.currentUser();
    }

    public RvAuthTask<RvUser> signInWithEmailAndPassword(String email, String password) {
        return RvAuthCore.INSTANCE.signIn(email, password);
    }

    public RvAuthTask<RvUser> createUserWithEmailAndPassword(String email, String password) {
        return RvAuthCore.INSTANCE.register(email, password);
    }

    /**
     * Every credential goes to the Google sign-in path, whatever its kind.
     */
    public RvAuthTask<RvUser> signInWithCredential(AuthCredential credential) {
        return RvAuthCore.INSTANCE.signInGoogle(credential);
    }

    public RvAuthTask<Void> updatePassword(String newPassword){
        return RvAuthCore.INSTANCE.noop();
    }

    public RvAuthTask<Void> updateEmail(String newEmail){
        return RvAuthCore.INSTANCE.noop();
    }

    public RvAuthTask<List<String>> fetchSignInMethodsForEmail(String email){
        return RvAuthCore.INSTANCE.noop();
    }

    public void signOut() {
        RvAuthCore.INSTANCE.signOut();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        RvAuthCore.INSTANCE.addAuthStateListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        RvAuthCore.INSTANCE.removeAuthStateListener(listener);
    }

    public interface AuthStateListener {
        void onAuthStateChanged(RvAuth rvAuth);
    }
}
