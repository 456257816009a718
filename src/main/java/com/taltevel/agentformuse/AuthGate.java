/*
 * Tracks which screen the app may show: CHECKING until the first auth callback, then LOGIN or MAIN
 * as sign-in, failed-login and logout events arrive.
 */
package com.taltevel.agentformuse;

/** Gerbang layar: utama hanya untuk user login; selebihnya login/daftar. */
final class AuthGate {

    enum State { CHECKING, LOGIN, MAIN }

    private State state = State.CHECKING;

    State state() {
        return state;
    }

    boolean canShowMain() {
        return state == State.MAIN;
    }

    boolean isChecking() {
        return state == State.CHECKING;
    }

    void onAuthStateChanged(boolean signedIn) {
        state = signedIn ? State.MAIN : State.LOGIN;
    }

    void onLoginFailed() {
        // A failed login never demotes a user already in MAIN.
        if (state != State.MAIN) {
            state = State.LOGIN;
        }
    }

    void onLogout() {
        state = State.LOGIN;
    }
}
