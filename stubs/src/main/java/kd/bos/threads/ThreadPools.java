// Stand-in for the platform's kd.bos.threads.ThreadPools: a task handed to a pool runs at once, in the
// caller's thread, so what it does is done (and seen) when the call returns.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        // The name is ignored and the call returns only when the task ends, unlike a real pool,
        // which runs the task on its own thread.
        task.run();
    }
}
