/*
 * Stand-in for the interactive test library's Step: one thing asked of the tester. The tester is
 * a stand-in here too: each step class acts on, or answers from, the stand-in device.
 */
package com.android.interactive;

public abstract class Step<E> {

    /** Creates the step, runs it on the calling thread and returns the tester's answer. */
    public static <E> E execute(Class<? extends Step<E>> stepClass) throws Exception {
        return stepClass.getDeclaredConstructor().newInstance().interact();
    }

    /** Does what the step asks and gives back the tester's answer. */
    protected abstract E interact();
}
